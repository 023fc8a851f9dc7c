/*
 * One recruitment entry: requirement text, Integer status and season. Fee and quota are kept as
 * strings, so they must be parsed before any arithmetic.
 */
package com.jaltetra.app.network.school.recruit;

import java.io.Serializable;

public class RecruitInfo implements Serializable {
    public String requirement;     // 申请条件
    public Integer status;         // 招生状态
    public String season;          // 季节
    public String fee;             // 申请费
    public String quota;           // 最大名额
}
