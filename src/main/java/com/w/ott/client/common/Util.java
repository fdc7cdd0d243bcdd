/*
 * Gathers helpers that work from a Context: MD5 hex hashing of strings and of the app's signing
 * certificates, reading the installed version, and a self-update flow. getServerVersionCode
 * fetches a five-field version record. update turns that array into a dialog, and its positive
 * button calls updateFile. updateFile downloads the package on a background thread, compares its
 * signature hash with the running app's, and opens the installer only when they match. The
 * remaining methods scale values by screen density, check for either of two fixed package names,
 * and format millisecond durations.
 */
package com.w.ott.client.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class Util {
	private Context ctx;
	private Db db;
	/**
	 * Upper-case hex digit strings indexed 0–15; byteToHexString picks the high and the low digit
	 * of a byte from here.
	 */
	private final static String[] hexDigits = {"0", "1", "2", "3", "4", 
		  "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

	public Util(Context ctx) {
		this.ctx = ctx;
	}
	
	public Util(Context ctx,String userid) {
		this.ctx = ctx;
		db = Db.getInstance(this.ctx);
	}
	
	private static String byteToHexString(byte b) {   
        // Java bytes are signed, so negative values are shifted into 0–255 before splitting. For
        // example, 0xAB arrives as -85, plus 256 gives 171, 171/16 = 10 gives "A" and 171%16 = 11
        // gives "B".
        int n = b;   
        if (n < 0) {   
            n = b + 256;   
        }   
        
        int d1 = n / 16;   
        int d2 = n % 16;   
        return hexDigits[d1] + hexDigits[d2];   
    }   
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 upper-case hex
	 * characters. If the digest cannot be created, the error is printed and an empty string is
	 * returned.
	 */
	public static String MD5Encode(String str) {   
	    StringBuffer ed = new StringBuffer();    
	    try {   
	      MessageDigest md = MessageDigest.getInstance("MD5");   
	      byte[] b = md.digest(str.getBytes());   
	      
	      for(int i=0;i<b.length;i++){   
	        ed.append(byteToHexString(b[i]));       
	      }   
	      
	    } catch (Exception e) {   
	      System.err.println(e);   
	    }   
	    
	    return ed.toString();   
	}
	
	/**
	 * Returns the MD5 hex of this app's own signing certificates, or an empty string when the
	 * package lookup fails. updateFile compares this value with the downloaded archive's hash.
	 */
	public static String getMySignatureInMD5(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String strSig  = "";
		try {
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			strSig = signatureMD5(pi.signatures);
			
			Log.i("signature", String.format("pkg name=%s, sig=%s", pi.packageName, strSig));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strSig;
	}
	
	public static String signatureMD5(Signature[] sigs) {
		String strSig = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// All certificates are fed into one digest in array order. With null input nothing is
			// fed in, but a digest is still produced.
			if (sigs != null) {
				for (Signature sig : sigs) {
					md.update(sig.toByteArray());
				}
			}
			strSig = toHexString(md.digest());
		} catch (Exception e) {

		}
		return strSig;
	}
	
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', 
		  '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	private static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i=0; i<b.length; i++) {
				// Masking with 0xf0 and then using an unsigned shift avoids sign extension: byte
				// 0x9C gives index 9 and then index 12, producing "9C".
				sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
				sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Returns {versionCode, versionName, force, msg, cache} from the first element of the server's
	 * JSON array. On any failure, or an empty array, the slots stay null, so callers must check
	 * them before use.
	 */
	public String[] getServerVersionCode() {
		String[] s = new String[5];
		try {
			String verjson = ServerConnection.getInstance().request(
					Config.SERVER_URL + "/version/" + Config.SERVER_HOME
							+ ".version.json");
			// Turns each char back into one ISO-8859-1 byte and decodes those bytes as UTF-8,
			// which rebuilds multi-byte text such as the msg field.
			verjson = new String(verjson.getBytes("ISO8859-1"), "utf-8");
			
			JSONArray array = new JSONArray(verjson);
			if (array.length() > 0) {
				JSONObject obj = array.getJSONObject(0);
				s[0] = obj.getString("versionCode");
				s[1] = obj.getString("versionName");
				s[2] = obj.getString("force");
				s[3] = obj.getString("msg");
				s[4] = obj.getString("cache");
			}
		} catch (Exception e) {
			e.printStackTrace();
			OTTLog.e(Util.class.toString(), "getServerVersionCode", e);
		}
		return s;
	}

	/**
	 * Reads the versionCode of Config.PACKAGE_NAME rather than ctx's own package; -1 means the
	 * lookup failed.
	 */
	public int getVersionCode() {
		int verCode = -1;
		try {
			verCode = ctx.getPackageManager().getPackageInfo(
					Config.PACKAGE_NAME, 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			OTTLog.e(Util.class.toString(), "getVersionCode", e);
		}
		return verCode;
	}

	public String getVersionName() {
		String versionName = "";
		try {
			versionName = ctx.getPackageManager().getPackageInfo(
					Config.PACKAGE_NAME, 0).versionName;

		} catch (Exception e) {
			e.printStackTrace();
			OTTLog.e(Util.class.toString(), "getVersionName", e);
		}
		return versionName;
	}

	/**
	 * Expects the array from getServerVersionCode. Index 1 is shown as the new version, and index
	 * 3 is appended as an extra line when non-empty. Index 0 names the package to download, and
	 * index 2 equal to "1" makes cancel exit the process.
	 */
	public void update(final String[] data) {
		String s = "当前版本" + getVersionName() + ",最新版本:" + data[1];
		if (data[3] != null && !"".equals(data[3])) {
			try {				
				s += "\n" + data[3];
			} catch (Exception e) {
				e.printStackTrace();
				OTTLog.e(Util.class.toString(), "uppdate", e);
			}
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx).setTitle("软件升级")
				.setMessage(s).setPositiveButton("更新", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface us, int si){
					    // Downloads <SERVER_HOME>.<versionCode>.apk from the server's version
					    // folder into Config.PATH as <SERVER_HOME>.apk, so each download
					    // overwrites the previous file.
					    updateFile(Config.SERVER_URL + "/version/"
								+ Config.SERVER_HOME + "."+data[0]+".apk", Config.PATH
								+ "/"+Config.SERVER_HOME+".apk");
			    }
			});
		if ("1".equals(data[2])) {
			dialog.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface us, int si) {
						System.exit(0);
					    }
					});
		} else {
			dialog.setNegativeButton("取消", null);
		}
		dialog.show();
	}
	
	/**
	 * Shows a horizontal progress dialog on the calling thread, then downloads and verifies on a
	 * new thread.
	 */
	private void updateFile(final String url,final String file){

		final ProgressDialog pBar=new ProgressDialog(ctx);
		pBar.setTitle("正在下载...");
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pBar.show();		
		
		final Toast mToast=Toast.makeText(ctx, "", Toast.LENGTH_SHORT);
		
		new Thread(){
			@Override
			public void run() {
			    // saveDir is everything before the last slash, so file must contain a slash or
			    // substring throws.
			    String saveDir = file.substring(0,file.lastIndexOf("/"));
			    String dirPermission = "755";
			    String filePermission = "644";
			    // make the download directory and file readable by the installer
			    try {
				String command = "chmod " + dirPermission + " " + saveDir;
				Runtime runtime = Runtime.getRuntime();
				runtime.exec(command);

				command = "chmod " + filePermission + " " + file;
				runtime = Runtime.getRuntime();
				runtime.exec(command);

			    } catch (IOException e) {
				e.printStackTrace();
				OTTLog.e(Util.class.toString(), "updateFile1", e);
			    }
				File apkFile=new File(file);
				InputStream is 			= null;
				FileOutputStream os 	= null;
				boolean downloaded = false;
				try{		
		 
					File dir=new File(saveDir);
					if(!dir.exists()){
						dir.mkdir();
					}	
		 
					if(!apkFile.exists()){
						apkFile.createNewFile();
					}
						
					HttpEntity entity = ServerConnection.getInstance().requestResp(
							url).getEntity();
					long length 	= entity.getContentLength();	
					is 							= entity.getContent();	 	  			 
					if (is != null) 
					{
						os = new FileOutputStream(apkFile);			            
						
						
						// The content length sets the bar's maximum. count, summed after each
						// write of up to 512 bytes, becomes its progress.
						pBar.setMax((int) length);
						
						int count=0;
						int ch=0;
						byte[] buf=new byte[512];
						while((ch=is.read(buf))>0){
							os.write(buf,0,ch);
							count+=ch;							
							pBar.setProgress(count);
						}
					}		
					pBar.cancel();
					os.flush();
					// install only a package signed as this app is
					PackageInfo archive = ctx.getPackageManager().getPackageArchiveInfo(file, PackageManager.GET_SIGNATURES);
					// A null archive means the package could not be parsed. Either that or a hash
					// mismatch is raised as an IOException, so the shared catch shows the toast
					// and downloaded stays false.
					if (archive == null || !getMySignatureInMD5(ctx).equals(signatureMD5(archive.signatures))) {
						throw new IOException("安装包签名不符");
					}
					downloaded = true;
		 
				}catch(Throwable e){
		 			pBar.cancel();
		 			mToast.setText("下载文件出错:"+e);
		 			mToast.show();
		 			OTTLog.e(Util.class.toString(), "updateFile2", e);
				}finally{
					// Each close has its own try, so a null stream from an early failure does not
					// stop the other stream from closing.
					try{
						is.close();
					}catch(Exception e){
					}
					try{
						os.close();
					}catch(Exception e){
					}
				}
				
				// only launch the installer once the download has completed and its signature matches
				if (downloaded) {
					Intent intent = new Intent(Intent.ACTION_VIEW);    
				    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");  
				    // NEW_TASK is required when starting an activity from a Context that may not
				    // be an Activity.
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				    ctx.startActivity(intent);  
				}
			}
		}.start();
		
		
	}
	
	public int toDensity(final float f) {
        // Multiplies by display density and truncates toward zero: 10f at density 1.5 gives 15,
        // and 3f at 1.5 gives 4 (4.5 truncated).
        return new Float(f *ctx.getResources().getDisplayMetrics().density).intValue();
	}
	
	public boolean existszfb(){
		boolean existszfb = false;
		List<PackageInfo> pinfo = ctx.getPackageManager().getInstalledPackages(0);
		
		List<String> pName = new ArrayList<String>();
		
		if(pinfo != null){
			// The loop stops at the first installed package matching either fixed name; a null
			// list yields false.
			for(int i=0; i<pinfo.size(); i++){
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
				if("com.alipay.android.app".equals(pn) || "com.yunos.tv.payment".equals(pn)){
					existszfb = true;
					break;
				}
			}
		}
		return existszfb;
	}
	
	// formats a duration in milliseconds as [days天][hh:]mm:ss
	public String intToTime(int msec){
		String timestr="";
		
		// Example: 90061000 ms gives day 1, and the remainder 3661000 gives hour 1, min 1 and sec
		// 1, so the result is "1天01:01:01". Days and hours are left out when they are zero, so
		// 61000 gives "01:01". Leftover milliseconds are dropped.
		long day = msec / 86400000;
		long hour = msec % 86400000 / 3600000;
		long min  = msec % 86400000 % 3600000 / 60000;
		long sec  = msec % 86400000 % 3600000 % 60000 / 1000;
		if(day > 0){
			timestr = String.valueOf(day) + "天";
		}
		if(hour > 0){
			if(hour<10){
				timestr +="0";
			}
			timestr += String.valueOf(hour) + ":";
		}
		if(min<10){
			timestr +="0";
		}
		timestr += String.valueOf(min) +":";
		
		if(sec<10){
			timestr +="0";
		}
		timestr +=  String.valueOf(sec);
		
		return timestr;
	}
}
