/*
 * Sends messages to Android's Log and appends them to a per-day file, Config.PATH/yyyyMMdd.log.
 * Every level method goes through the synchronized writeFile, which shares one static writer and
 * the current day string. When the formatted day differs from the stored one, it sets permissions,
 * creates the directory and file if needed, closes the old writer and opens the new file in append
 * mode. close releases the writer.
 */
package com.w.ott.client.common;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OTTLog
{
    private static String date = null;	
    /**
     * SimpleDateFormat is not thread-safe, and both formatters are used only inside the
     * synchronized writeFile.
     */
    private static DateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    private static DateFormat sdfDetail = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    private static BufferedWriter bw = null;   
    
    public static synchronized void close(){
        if(bw != null){
            try
            {
                bw.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }        
        }
    }
    
    /**
     * Synchronized, because the static writer and day are shared by all callers.
     */
    public static synchronized void writeFile(String msg){
    	Date data = new Date();
    	String tempDate = sdf.format(data);
    	// date starts as null, so the first call always opens a file. After that a new file is
    	// opened only when the day string changes, for example after midnight.
    	if(!tempDate.equals(date)){
   		date = tempDate;
                String file = Config.PATH+"/"+date+".log";
            	try
            	{
            	    String chmodStr = "700";
            	    String cmd = "chmod" + " " + chmodStr + " " + Config.PATH;
            	    Runtime runtime = Runtime.getRuntime();
            	    runtime.exec(cmd);
            	    chmodStr = "600";
            	    cmd = "chmod" + " " + chmodStr + " " + file;
            	    runtime = Runtime.getRuntime();
            	    runtime.exec(cmd);
           		}
            	catch(IOException e)
            	{
            		e.printStackTrace();
            	}
                
                File logFile = new File(file);
                try
                {
                	File fileObj = new File(Config.PATH);
                	if(!fileObj.exists()){
                		fileObj.mkdir();
                	}
                	if(!logFile.exists()){
                		logFile.createNewFile();
                	}
                	if(bw != null){
                		bw.flush();
                		bw.close();
                	}
                    // Append mode keeps earlier lines when the app restarts on the same day.
                    bw = new BufferedWriter(new FileWriter(logFile, true));
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }        		
     	}
        // no log file could be opened
        if (bw == null)
        {
            return;
        }
        try
        {
            // Each line gets a yyyy.MM.dd HH:mm:ss stamp and ends in CRLF. Flushing every line
            // keeps the file current if the process dies.
            bw.write(sdfDetail.format(data)+" "+msg);
            bw.write("\r\n");
            bw.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }        
    }
    
    public static void d(String tag, String msg){
    	Log.d(tag, msg);
    	writeFile(tag+" "+msg);
    }
    
    public static void d(String tag, String msg, Throwable tr){
    	Log.d(tag, msg, tr);
    	// Only tr.toString() is written, so the file gets the exception type and message but no
    	// stack trace.
    	writeFile(tag+" "+msg+"\r\n"+tr.toString());
    }
    
    public static void i(String tag, String msg){
    	Log.i(tag, msg);
    	// Unlike d and e, the tag and the message go out as two separate stamped lines.
    	writeFile(tag);
    	writeFile(msg);
    }
    
    public static void i(String tag, String msg, Throwable tr){
    	Log.i(tag, msg, tr);
    	writeFile(tag+" "+msg+"\r\n"+tr.toString());
    }
    
    public static void e(String tag, String msg){
    	Log.e(tag, msg);
    	writeFile("*******"+tag+" "+msg);
    }
    
    public static void e(String tag, String msg, Throwable tr){
    	Log.e(tag, msg, tr);
    	writeFile("*******"+tag+" "+msg+"\r\n"+tr.toString());
    }

}
