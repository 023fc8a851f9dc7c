/*
 * One inbox message with id, creation time, status, type, title, content kind and content, plus
 * Params holding a task id.
 */
package com.jaltetra.app.network.message;

import java.io.Serializable;

public class Message implements Serializable {
    public Long id;
    public Long create_time;
    public Integer status;//1 未读 2 已读
    public Integer type;//学校优胜者 1 学校检索 2
    public String title;
    public Integer content_type;//academy 1 apply 2 student 3
    public String content;
    public Params params;
}
