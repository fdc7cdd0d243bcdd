/*
 * Mirrors tagged messages to the Android log and, when enabled, uploads messages with known tags
 * to a loopback HTTP service on a background thread. The static initializer builds the single
 * instance, which starts a HandlerThread, stores its Handler statically and reads the SENDLOG
 * switch from Game.ini. log() posts a Message through postLog(), and handleMessage() runs on that
 * thread and calls uploadLog(). The caller never waits for the upload.
 */
package com.welmerio.sdk.billing.log;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import org.apache.http.client.ClientProtocolException;

public class GameLogger implements Handler.Callback{
	
	/**
	 * Message what codes, reused as the level segment of the upload path; the shown code only
	 * posts WHAT_INFO, though handleMessage accepts all five.
	 */
	private static final int WHAT_DEBUG = 0;
	private static final int WHAT_INFO = 1;
	private static final int WHAT_WARNING = 2;
	private static final int WHAT_ERROR = 3;
	private static final int WHAT_FATAL = 4;
	
	/**
	 * Maps each of the six tags to its module level. The map is filled once in the constructor, so
	 * changing a public tag field later does not change the lookup.
	 */
	public static class ModuleLevels {
		
	    public static String startTag = "GameSdkStart";	// Level 501
	    public static String activityTag = "GameSdkActivite";	// Level 501
	    public static String billingTag = "GameSdkBilling";	// Level 501
	    public static String costTag = "GameSdkCost";	// Level 501
	    public static String exitTag = "GameSdkExit";	// Level 501
	    public static String freqTag = "GameSdkFreq";	// Level 501
	    
	    private int startLevel = 501;
	    private int activityLevel = 501;
	    private int billingLevel = 501; 
	    private int costLevel = 501;
	    private int exitLevel = 501;
	    private int freqLevel = 501;
	    
	    private HashMap<String, Integer> levelMap;
	    
	    private ModuleLevels() {
	    	levelMap = new HashMap<String, Integer>();
	    	initLevels();
	    }
	    
	    /**
	     * Returns null for any tag not in the map, and log() then skips the upload.
	     */
	    private Integer getLevel(String tag) {
	    	return levelMap.get(tag);
	    }
	    
		private void initLevels() {
			levelMap.put(startTag, startLevel);
			levelMap.put(activityTag, activityLevel);
			levelMap.put(billingTag, billingLevel);
			levelMap.put(costTag, costLevel);
			levelMap.put(exitTag, exitLevel);
			levelMap.put(freqTag, freqLevel);
		}
	}
	
	/**
	 * Starts true, so a missing or unreadable Game.ini leaves uploading on.
	 */
	private static boolean enabled = true;  
	private static ModuleLevels moduleLevels = new ModuleLevels();
	
	private HandlerThread logThread;
	private static Handler handler;
	
	static {
		// Runs after enabled and moduleLevels are initialized because those fields are declared
		// earlier, so the value the constructor sets for enabled is not overwritten.
		// DeviceConfig.appContext must already be set when this class is first used.
		new GameLogger();
	}
	
	private GameLogger() {
	    logThread = new HandlerThread("YstenGameLog");
	    logThread.start();
	    
	    handler = new Handler(logThread.getLooper(), this);
	    
	    // Log upload is switched on or off by the SENDLOG entry of Game.ini
	    String cfgFile = DeviceConfig.appContext.getFilesDir().getParent() + "/" + "res" + "/" + "Game.ini";
		
		Properties prop = new Properties();
		FileInputStream file = null;

		try {
			file = new FileInputStream(new File(cfgFile));
			prop.load(file);
			// A missing SENDLOG key makes getProperty return null, and the resulting exception is
			// caught below, leaving enabled unchanged. Only the first character counts, so "10"
			// enables.
			String p = prop.getProperty("SENDLOG").substring(0, 1);
			if (p.equals("1")) {
				enabled = true;
			} else {
				enabled = false;
			}
			Log.d("YLog",
					"QOSASS_Allowed = " + enabled + ", p = " + p);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	    
	    Log.d("YLog", "init YstenLog");
		
	}
	
	private static int uploadLog (int level, String tag, int tagLevel, String message) {
		// For example, level 1, tagLevel 501 and tag GameSdkBilling give the path
		// /logup/1/501/GameSdkBilling.
		String url_path = "http://127.0.0.1:8087/logup/" + level + "/" + tagLevel + "/" + tag;
		URL url = null;
		HttpURLConnection conn = null;

		BufferedReader br = null;
		OutputStreamWriter osw = null;
		int ret = -1;
		try {
			url = new URL(url_path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setConnectTimeout(3000);
			conn.setRequestMethod("POST");

			osw = new OutputStreamWriter(conn.getOutputStream(),
					"UTF-8");
			osw.write(message);
			osw.flush();

			br = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			// Returns 0 only when the first response line is exactly "0". Any other reply or any
			// I/O failure returns -1.
			String info = br.readLine();
			if ("0".equals(info)) {
				ret = 0;
			}

			return ret;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void postLog (int what, String tag, int module, String message) {
		// Binds the message to the static handler, so the constructor must have run first. The
		// module is stored in arg1 and also in the bundle, but handleMessage reads only the
		// bundle.
		Message msg = Message.obtain(handler);
		msg.what = what;
		msg.arg1 = module;
		
		Bundle b = new Bundle();
		b.putString("tag", tag);
		b.putInt("module", module);
		b.putString("msg", message);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	/**
	 * Always writes to logcat and returns 0. The upload happens later and its result never reaches
	 * the caller.
	 */
	public static int log (String tag, String message) {
		Log.i(tag, message);
		if (enabled) {
			Integer level = moduleLevels.getLevel(tag);
			if (level != null) {
				GameLogger.postLog(WHAT_INFO, tag, level, message);
			}
		}
		return 0;
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.d("YLog", "get message:" + msg.what);
		switch (msg.what) {
		case WHAT_DEBUG:
		case WHAT_INFO:
		case WHAT_WARNING:
		case WHAT_ERROR:
		case WHAT_FATAL:
			Bundle b = msg.getData();
			String tag = b.getString("tag");
			int module = b.getInt("module");
			String message = b.getString("msg");
			Log.i("YLog", "what = " + msg.what
					+ ", tag = " + tag + ", module = " + module 
					+ ", message = " + message);
			// Runs on the logging thread, so the blocking network call does not hold up the
			// caller. Its return value is ignored.
			uploadLog(msg.what, tag, module, message);
			break;

		default:
			break;
		}
		// False lets the Handler also run its own handleMessage after this callback.
		return false;
	}

}
