/*
 * Parses JSON server replies for the billing client: a general response map, and a system-config
 * list whose entries are copied into static fields of ServerConnector. Both parsers strip a
 * leading byte-order mark first so the text starts at the JSON value. JSON errors are printed and
 * swallowed, so callers get a partial map or false rather than an exception.
 */
package com.welmerio.sdk.billing.net;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * In brief mode only result and message are read. A missing key makes getString throw, and the
     * map keeps the keys put before that, e.g. result and message but no time.
     */
    public static Map<String, Object> parseResponse(String raw, boolean brief) {
        raw = stripBom(raw);
        Map<String, Object> respRet = new HashMap<>();
        try {
            JSONObject jsonObj = new JSONObject(raw);

            respRet.put("result", jsonObj.getString("result"));
            respRet.put("message", jsonObj.getString("message"));
            if (brief)
                return respRet;
            respRet.put("sequenceId", jsonObj.getString("sequenceId"));
            respRet.put("time", jsonObj.getString("time"));
            respRet.put("interval", jsonObj.getString("interval"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return respRet;
    }

    public static boolean parseAddressConfig(String sysConfig) {
        boolean status = false;
        sysConfig = stripBom(sysConfig);

        try {
            JSONObject obj = new JSONObject(sysConfig);
            // Only a result of "ORD-000" counts as success; any other value is logged and false is
            // returned.
            if (obj != null && "ORD-000".equals(obj.getString("result"))) {
                JSONArray systems = obj.getJSONArray("sysConfig");
                // Unknown keys are skipped, and a repeated key overwrites the earlier value.
                // Fields set before a JSON error stay set even though false is returned.
                for (int i = 0; i < systems.length(); i++) {
                    JSONObject system = systems.getJSONObject(i);
                    if ("GAME_CENTER_VER".equals(system.getString("key"))) {
                        ServerConnector.gameCenterVersion = system.getString("value");
                    } else if ("GAME_CENTER_URL".equals(system.getString("key"))) {
                        ServerConnector.gameCenterUrl = system.getString("value");
                        Log.i("test111", "parseAllAddressJSONString: " + ServerConnector.gameCenterUrl);
                    } else if ("GAME_CENTER_HEART_BEAT".equals(system.getString("key"))) {
                        ServerConnector.heartBeatSeconds = parseSeconds(system.getString("value"));
                    } else if ("GAME_ORDER_QUERY_NEW".equals(system.getString("key"))) {
                        ServerConnector.orderQueryUrl = system.getString("value");
                    } else if ("GAME_APK_MD5".equals(system.getString("key"))) {
                        ServerConnector.gameCenterMd5 = system.getString("value");
                    } else if ("GAME_INQUIRY_URL".equals(system.getString("key"))) {
                        ServerConnector.inquiryUrl = system.getString("value");
                    }
                }
                // Reached only if every entry parsed without error.
                status = true;
            } else {
                Log.i("ParseJson", "get address error ：" + obj.getString("result"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    public static final String stripBom(String string) {
        // TextUtils.isEmpty is true for null as well as "", so either is returned unchanged.
        if (!TextUtils.isEmpty(string) && string.startsWith("\uFEFF")) {
            string = string.substring(1);
        }
        return string;
    }

    // Parses a value such as "30s" into its number; returns 0 if it is not a number.
    private static int parseSeconds(String content) {
        // Only one trailing "s" is removed, so "30ss" becomes "30s" and yields 0.
        if(content.endsWith("s") )
            content = content.substring(0,content.length()-1);
        int ret = 0;
        try{
            ret = Integer.valueOf(content);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return ret;
    }

}
