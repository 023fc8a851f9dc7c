/*
 * Maps the error JSON onto public fields. code and status are boxed, so they can be null.
 */
package com.jaltetra.app.network;

import java.io.Serializable;

public class ErrResponse implements Serializable {
//    当操作不成功时，服务器返回的json格式是{"name":"","message":"","code":"","status":"","request":""}
//    注意name和message为小写。

    public String name;
    public String message;
    public Integer code;
    public Integer status;
    public String request;
}
