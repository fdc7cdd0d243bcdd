/*
 * Holds process-wide device and user values in public static fields, which AssetCopier and
 * StatsReporter read directly. It also reads the set-top box's username and MAC from a system
 * content provider. The fields start with fixed defaults and nothing here assigns them, so reports
 * carry those defaults unless they are assigned.
 */
package com.welmerio.sdk.billing.log;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class DeviceConfig {
    /**
     * copyAsset returns false while this is null.
     */
    public static Context appContext = null;
    public static int screenWidth = 1280;
    public static int screenHeight = 720;
    public static float scaleX = 1;
    public static float scaleY = 1;

    /**
     * These two values go into StatsReporter messages as userid and appuserid.
     */
    public static long userId = 0;
    public static String appUserId = "0";

    public static boolean initialized = false;

    public static String ip = "0.0.0.0";
    public static String ystenId = "";
    public static String mac = "0.0.0.0";
    public static String wifiMac = "0.0.0.0";
    public static String ethMac = "0.0.0.0";
    public static String deviceId = "";
    public static String uicAddress = "";
    public static String phone = "";
    public static String uid = "";
    public static String oprUids = "";

    public static HashMap<String, String> fetchAuthInfo(Context appContext) {
        HashMap<String, String> res = new HashMap<>();
        String[] param = new String[]{"username", "STBMAC"};
        res.put("username", "");
        res.put("STBMAC", "");

        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(Uri.parse("content://stbconfig/authentication"), null,
                    "name = ? or name = ?",
                    param, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    if ("username".equals(name)) {
                        res.put("username", cursor.getString(cursor.getColumnIndex("value")));
                    } else if ("STBMAC".equals(name)) {
                        res.put("STBMAC", cursor.getString(cursor.getColumnIndex("value")));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(DeviceConfig.class.getSimpleName(), "get username " + res.get("username") +
                " mac " + res.get("STBMAC"));
        return res;
    }
}
