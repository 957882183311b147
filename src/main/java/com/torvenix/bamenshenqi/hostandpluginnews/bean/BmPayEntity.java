package com.torvenix.bamenshenqi.hostandpluginnews.bean;

/**
 * A payment result the plugin hands to the host: code 0 success, -1 error, -400 cancel.
 */
public class BmPayEntity {
    private final int code;
    private final String orderNum;
    private final String msg;

    public BmPayEntity(int code, String orderNum, String msg) {
        this.code = code;
        this.orderNum = orderNum;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getMsg() {
        return msg;
    }
}
