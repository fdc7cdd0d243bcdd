/*
 * Holds static settings: server addresses, app id, product and package names, the device model and
 * a storage directory under external storage named after the package. On class load the static
 * block restricts that directory to its owner (mode 700) and creates it if missing, logging any
 * failure instead of throwing.
 */
package com.w.ott.client.common;

import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * 配置
 */

public class Config
{

	public static String SERVER_HOME = "server.example";
    public static String SERVER_URL = "http://server.example/hltz";
    public static String appId = "YOUR_APP_ID";
    public static String PRODUCT_NAME = "欢乐挑战";
    public static String PACKAGE_NAME = "com.w.ott.client.openhltz";
    /**
     * Spaces are removed so the model can go straight into a query string, as requestResp does
     * with ctype; "A B" becomes "AB".
     */
    public static String CLIENT_TYPE = android.os.Build.MODEL.replace(" ",
	    "");
    public static String PATH = Environment.getExternalStorageDirectory()
    	+ "/" + Config.PACKAGE_NAME;
    
    static{
    	try
    	{	
    	    String chmodStr = "700";
    	    String cmd = "chmod" + " " + chmodStr + " " + Config.PATH;
    	    Runtime runtime = Runtime.getRuntime();
    	    runtime.exec(cmd);
    		}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		OTTLog.e(Config.class.toString(), "获取目录权限出错！!", e);
    	}
    	try
    	{
      		File file = new File(Config.PATH);
      		if(!file.exists()){
      			file.mkdir();
      		}
    	}
    	catch(Exception e)
    	{
      		e.printStackTrace();
      		OTTLog.e(Config.class.toString(), "创建目录出错!", e);
    	}

    }
}
