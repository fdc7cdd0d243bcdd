/*
 * Builds one-line statistics events for game start, activity, billing, cost, exit, frequency and
 * month, and hands each one to GameLogger.log under a fixed event name. Every report method stamps
 * the current time and adds the caller's arguments. It then appends device fields read from
 * DeviceConfig at call time, so those must be set before reporting. Messages are key=value pairs
 * joined by &, with no URL encoding.
 */
package com.welmerio.sdk.billing.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StatsReporter {
    /**
     * Single shared instance. The class keeps no instance fields, so any instance would behave the
     * same.
     */
    private static StatsReporter instance = null;
    private static final String TAG = StatsReporter.class.getSimpleName();
    /**
     * Event names passed as the first argument to GameLogger.log, one per report method.
     */
    private static String startEventName = "GameSdkStart";
    private static String activeEventName = "GameSdkActivite";
    private static String billingEventName = "GameSdkBilling";
    private static String costEventName = "GameSdkCost";
    private static String exitEventName = "GameSdkExit";
    private static String freqEventName = "GameSdkFreq";
    private static String monthEventName = "GameSdkMonth";

    /**
     * Creates the instance lazily on the first call and returns the cached one afterwards.
     */
    public static StatsReporter getInstance() {
        if (instance == null) {
            synchronized (StatsReporter.class) {
                instance = new StatsReporter();
            }
        }
        return instance;
    }

    /**
     * Returns the current time in the device's default time zone as yyyy-MM-dd HH:mm:ss. A new
     * formatter per call means no SimpleDateFormat instance is shared between threads.
     */
    private String formatTime() {
        long now = System.currentTimeMillis();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(now));
    }

    /**
     * Logs the event to logcat, then forwards the same name and message unchanged to
     * GameLogger.log.
     */
    private void sendLog(String logEvent, String message) {
        Log.d(TAG, "sendLog: " + logEvent + ", " + message);
        GameLogger.log(logEvent, message);
    }

    /**
     * Sends a start event; isSuccess maps to usertype 0 for true and 1 for false.
     */
    public void reportStart(int gameCode, boolean isSuccess, String loginName) {
        String time = formatTime();
        StringBuilder sb = new StringBuilder();
        sb.append("time").append("=").append(time)
                .append("&").append("gamekey").append("=").append(gameCode)
                .append("&").append("appuserid").append("=").append(DeviceConfig.appUserId)
                .append("&").append("usertype").append("=").append(isSuccess ? 0 : 1)
                .append("&").append("userid").append("=").append(DeviceConfig.userId)
                .append("&").append("loginname").append("=").append(loginName)
                .append("&").append("ip").append("=").append(DeviceConfig.ip)
                .append("&").append("ystenid").append("=").append(DeviceConfig.ystenId)
                .append("&").append("mac").append("=").append(DeviceConfig.mac)
                .append("&").append("deviceid").append("=").append(DeviceConfig.deviceId);
        sendLog(startEventName, sb.toString());
    }

    /**
     * A lighter event with no usertype, userid or loginname: only the game code and the device
     * fields.
     */
    public void reportActivity(int gameCode) {
        String time = formatTime();

        // Same key order as the other messages minus the user fields, built by string
        // concatenation instead of a StringBuilder.
        String message = "time=" + time +
                "&gamekey=" + gameCode +
                "&appuserid=" + DeviceConfig.appUserId +
                "&ip=" + DeviceConfig.ip +
                "&ystenid=" + DeviceConfig.ystenId +
                "&mac=" + DeviceConfig.mac +
                "&deviceid=" + DeviceConfig.deviceId;
        sendLog(activeEventName, message);
    }

    /**
     * Like reportStart, but inserts productkey right after gamekey. productKey is appended as
     * given, so null becomes the text null.
     */
    public void reportBilling(int gameCode, String productKey, boolean isSuccess, String loginName) {
        String time = formatTime();
        StringBuilder sb = new StringBuilder();
        sb.append("time").append("=").append(time)
                .append("&").append("gamekey").append("=").append(gameCode)
                .append("&").append("productkey").append("=").append(productKey)
                .append("&").append("appuserid").append("=").append(DeviceConfig.appUserId)
                .append("&").append("usertype").append("=").append(isSuccess ? 0 : 1)
                .append("&").append("userid").append("=").append(DeviceConfig.userId)
                .append("&").append("loginname").append("=").append(loginName)
                .append("&").append("ip").append("=").append(DeviceConfig.ip)
                .append("&").append("ystenid").append("=").append(DeviceConfig.ystenId)
                .append("&").append("mac").append("=").append(DeviceConfig.mac)
                .append("&").append("deviceid").append("=").append(DeviceConfig.deviceId);
        sendLog(billingEventName, sb.toString());
    }

    /**
     * Adds cost after loginname as a plain int; cost 600 gives &cost=600. The unit is whatever the
     * caller passes.
     */
    public void reportCost(int gameCode, boolean isSuccess, String loginName, int cost) {
        String time = formatTime();
        StringBuilder sb = new StringBuilder();
        sb.append("time").append("=").append(time)
                .append("&").append("gamekey").append("=").append(gameCode)
                .append("&").append("appuserid").append("=").append(DeviceConfig.appUserId)
                .append("&").append("usertype").append("=").append(isSuccess ? 0 : 1)
                .append("&").append("userid").append("=").append(DeviceConfig.userId)
                .append("&").append("loginname").append("=").append(loginName)
                .append("&").append("cost").append("=").append(cost)
                .append("&").append("ip").append("=").append(DeviceConfig.ip)
                .append("&").append("ystenid").append("=").append(DeviceConfig.ystenId)
                .append("&").append("mac").append("=").append(DeviceConfig.mac)
                .append("&").append("deviceid").append("=").append(DeviceConfig.deviceId);
        sendLog(costEventName, sb.toString());
    }

    /**
     * Same fields and order as reportStart, sent under the exit event name.
     */
    public void reportExit(int gameCode, boolean isSuccess, String loginName) {
        String time = formatTime();
        StringBuilder sb = new StringBuilder();
        sb.append("time").append("=").append(time)
                .append("&").append("gamekey").append("=").append(gameCode)
                .append("&").append("appuserid").append("=").append(DeviceConfig.appUserId)
                .append("&").append("usertype").append("=").append(isSuccess ? 0 : 1)
                .append("&").append("userid").append("=").append(DeviceConfig.userId)
                .append("&").append("loginname").append("=").append(loginName)
                .append("&").append("ip").append("=").append(DeviceConfig.ip)
                .append("&").append("ystenid").append("=").append(DeviceConfig.ystenId)
                .append("&").append("mac").append("=").append(DeviceConfig.mac)
                .append("&").append("deviceid").append("=").append(DeviceConfig.deviceId);
        sendLog(exitEventName, sb.toString());
    }

    /**
     * Same fields and order as reportStart, sent under the frequency event name.
     */
    public void reportFreq(int gameCode, boolean isSuccess, String loginName) {
        String time = formatTime();
        StringBuilder sb = new StringBuilder();
        sb.append("time").append("=").append(time)
                .append("&").append("gamekey").append("=").append(gameCode)
                .append("&").append("appuserid").append("=").append(DeviceConfig.appUserId)
                .append("&").append("usertype").append("=").append(isSuccess ? 0 : 1)
                .append("&").append("userid").append("=").append(DeviceConfig.userId)
                .append("&").append("loginname").append("=").append(loginName)
                .append("&").append("ip").append("=").append(DeviceConfig.ip)
                .append("&").append("ystenid").append("=").append(DeviceConfig.ystenId)
                .append("&").append("mac").append("=").append(DeviceConfig.mac)
                .append("&").append("deviceid").append("=").append(DeviceConfig.deviceId);
        sendLog(freqEventName, sb.toString());
    }

    /**
     * Reports an outcome with result placed first after time: 0 for success, 1 for failure. It
     * carries no usertype, userid or loginname fields.
     */
    public void reportMonth(int gameCode, boolean isSuccess) {
        String time = formatTime();
        StringBuilder sb = new StringBuilder();
        sb.append("time").append("=").append(time)
                .append("&").append("result").append("=").append(isSuccess ? 0 : 1)
                .append("&").append("gamekey").append("=").append(gameCode)
                .append("&").append("appuserid").append("=").append(DeviceConfig.appUserId)
                .append("&").append("ip").append("=").append(DeviceConfig.ip)
                .append("&").append("ystenid").append("=").append(DeviceConfig.ystenId)
                .append("&").append("mac").append("=").append(DeviceConfig.mac)
                .append("&").append("deviceid").append("=").append(DeviceConfig.deviceId);
        sendLog(monthEventName, sb.toString());
    }
}
