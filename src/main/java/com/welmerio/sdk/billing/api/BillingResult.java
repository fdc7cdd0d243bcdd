/*
 * Declares the integer result codes for a purchase as plain public int constants in one holder
 * class, so callers compare int values rather than enum members.
 */
package com.welmerio.sdk.billing.api;

import com.welmerio.sdk.billing.log.Keep;

/**
 * Success is 0 and plain failure is -1; every other outcome has its own positive code, from 1 to
 * 7.
 */
@Keep
public class BillingResult {
    /**
     * 购买成功
     */
    @Keep
    public static final int SUCCESS = 0;

    /**
     * 购买失败
     */
    @Keep
    public static final int FAILED = -1;

    /**
     * 购买取消
     */
    @Keep
    public static final int CANCELLED = 1;

    /**
     * 购买进行中
     */
    @Keep
    public static final int PROCESSING = 2;

    /**
     * 网络未连接
     */
    @Keep
    public static final int NET_UNCONNECT = 3;

    /**
     * 下单失败
     */
    @Keep
    public static final int ORDER_ERROR = 4;

    /**
     * 查询失败
     */
    @Keep
    public static final int QURRY_ERROR = 5;

    /**
     * 参数错误
     */
    @Keep
    public static final int PARAM_ERROR = 6;

    /**
     * 中断返回
     */
    @Keep
    public static final int CANCELLED_RETURN = 7;
}
