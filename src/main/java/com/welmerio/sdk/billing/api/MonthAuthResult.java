/*
 * Defines the integer codes returned by an auth check and turns any of them into its readable
 * Chinese text. The small codes from -1 to 3 and the larger codes from 320 to 999 share one flat
 * int space. getResultMessage is the only logic here: a lookup from code to message.
 */
package com.welmerio.sdk.billing.api;

import com.welmerio.sdk.billing.log.Keep;

@Keep
public class MonthAuthResult {

    /**
     * 鉴权成功，用户已购买
     */
    @Keep
    public static final int AUTH_SUCCESS = 0;
    /**
     * 初始化错误
     */
    @Keep
    public static final int ERROR_INIT = -1;
    /**
     * 网络未连接
     */
    @Keep
    public static final int ERROR_NET_DISCONNECT = 1;
    /**
     * Http请求出现异常
     */
    @Keep
    public static final int ERROR_HTTP = 2;
    /**
     * 服务器返回数据错误
     */
    @Keep
    public static final int ERROR_DATA_PARSE = 3;
    /**
     * 服务器数据库处理异常
     */
    @Keep
    public static final int ERROR_DB = 320;
    /**
     * 请求参数为空
     */
    @Keep
    public static final int ERROR_PARAM_EMPTY = 340;
    /**
     * 配置项未配置
     */
    @Keep
    public static final int ERROR_CONFIG = 360;
    /**
     * 鉴权失败，用户未购买
     */
    @Keep
    public static final int AUTH_FAILED = 400;
    /**
     * 运营商处理异常
     */
    @Keep
    public static final int ERROR_OPERATOR = 670;
    /**
     * 运营商token过期
     */
    @Keep
    public static final int ERROR_OPERATOR_TOKEN = 680;
    /**
     * 系统错误
     */
    @Keep
    public static final int ERROR_SYSTEM = 999;


    /**
     * Maps each of the twelve constants above to the same text as its doc comment. Case order does
     * not matter because every case breaks.
     */
    public static String getResultMessage(int resultCode) {
        // Starts empty and stays empty for any code outside the twelve. For example,
        // getResultMessage(401) returns "" rather than null or a fallback text.
        String message = "";
        switch (resultCode) {
            case AUTH_SUCCESS:
                message = "鉴权成功，用户已购买";
                break;
            case ERROR_NET_DISCONNECT:
                message = "网络未连接";
                break;
            case AUTH_FAILED:
                message = "鉴权失败，用户未购买";
                break;
            case ERROR_HTTP:
                message = "Http请求出现异常";
                break;
            case ERROR_DB:
                message = "服务器数据库处理异常";
                break;
            case ERROR_INIT:
                message = "初始化错误";
                break;
            case ERROR_PARAM_EMPTY:
                message = "请求参数为空";
                break;
            case ERROR_CONFIG:
                message = "配置项未配置";
                break;
            case ERROR_DATA_PARSE:
                message = "服务器返回数据错误";
                break;
            case ERROR_OPERATOR:
                message = "运营商处理异常";
                break;
            case ERROR_OPERATOR_TOKEN:
                message = "运营商token过期";
                break;
            case ERROR_SYSTEM:
                message = "系统错误";
                break;
        }
        return message;
    }
}
