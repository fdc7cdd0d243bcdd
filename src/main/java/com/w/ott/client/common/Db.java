/*
 * Lazily built singleton over the app's private SharedPreferences file, named after
 * Config.PACKAGE_NAME, which stores string settings and a persistent first-run flag. Only the
 * Context from the first getInstance call is kept, and later arguments are ignored. openDB opens
 * or creates a SQLite database of the same name and returns null if that fails.
 */
package com.w.ott.client.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

public class Db
{
    
    private static Db db = null; 
    private SharedPreferences prefs = null;
    private static Util util = null;
    private Context ctx;
    
    private Db(){};
    
    public synchronized static Db getInstance(Context ctx)
    {
    	try
    	{
    		if(Db.db == null)
    		{
    			Db.db = new Db();
    			Db.util = new Util(ctx);
    			db.ctx = ctx;
    	        Db.db.prefs = ctx.getSharedPreferences(Config.PACKAGE_NAME, Context.MODE_PRIVATE);
    		}    		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		OTTLog.e("Db.getInstance", e.getMessage());
    	}
    	
        return Db.db;
    }

    private synchronized SQLiteDatabase openDB()
    {
    	SQLiteDatabase db = null;
    	try
    	{
    	    db = ctx.openOrCreateDatabase(Config.PACKAGE_NAME, Context.MODE_PRIVATE, null);
    	}
    	catch(Throwable e)
    	{
    		OTTLog.e(Db.class.toString(), "openDB"+e);
    	}
        return db;
    }

    public synchronized void setSharedPreferences(String key, String value)
    {
        SharedPreferences.Editor e = prefs.edit();
        e.putString(key, value);
        // commit writes synchronously, so the value is on disk before the method returns.
        e.commit();
    }

    public synchronized String getSharedPreferences(String key)
    {
        return prefs.getString(key, null);
    }

    public synchronized boolean isFirst()
    {
        boolean isFirst = false;
        String isfirst = getSharedPreferences("IS_FIRST");

        if (isfirst == null)
        {
            isFirst = true;
            // Because the flag is stored at once, only the very first call, across all launches,
            // returns true.
            setSharedPreferences("IS_FIRST", "1");
        }

        return isFirst;
    }

    
}
