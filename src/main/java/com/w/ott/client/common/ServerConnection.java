/*
 * Singleton wrapper over Apache HttpClient for calls to the server. The constructor swaps the
 * static default client for one on a ThreadSafeClientConnManager, reusing the old client's params
 * and scheme registry, and getInstance then sets timeouts on it. All requests share that client
 * and therefore its cookie store, which getCookie reads. request returns a body or an <Error>
 * string, requestResp returns the raw response or null, and requestPost sends JSON and returns the
 * body only on status 200.
 */
package com.w.ott.client.common;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ServerConnection
{

    private static DefaultHttpClient httpclient = new DefaultHttpClient();

    private static ServerConnection serverConnection;
    private static String userid;
    private static Cookie cookie = null;
    private static String random = null;

    private ServerConnection()
    {
		ClientConnectionManager manager = httpclient.getConnectionManager();
		
		HttpParams params = httpclient.getParams();
		  
		httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, manager.getSchemeRegistry()), params);
    }

    public synchronized static ServerConnection getInstance()
    {
        if (ServerConnection.serverConnection == null)
        {
            ServerConnection.serverConnection = new ServerConnection();
            // Both timeouts are in milliseconds: 20000 allows 20 seconds to connect and 20 seconds
            // of silence while reading.
            ServerConnection.httpclient.getParams().setParameter(
                    "http.connection.timeout", 20000);
            ServerConnection.httpclient.getParams().setParameter(
                    "http.socket.timeout", 20000);
        }
        return ServerConnection.serverConnection;
    }

    public synchronized String request(String url)
    {
        String result = "";
        HttpGet httpGet = new HttpGet(url);
        try
        {
            // BasicResponseHandler throws HttpResponseException, which is a
            // ClientProtocolException, for status 300 or above, so a 404 ends in the protocol
            // error string.
            result = httpclient.execute(httpGet, new BasicResponseHandler());
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
            // Failures are not thrown: the caller always gets a string, and an error shows up as
            // an <Error> element.
            result = "<Error>系统协议错误。</Error>";
            OTTLog.e(ServerConnection.class.toString(), result, e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "<Error>无法访问网络。</Error>";
            OTTLog.e(ServerConnection.class.toString(), result, e);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = "<Error>系统访问网络时出现异常：</Error>";
            OTTLog.e(ServerConnection.class.toString(), result, e);
        }
        return result;
    }
    
    public synchronized HttpResponse requestResp(String url)
    {

		url = url + "?random=" + random + "&ctype="+ Config.CLIENT_TYPE;
    	
        HttpGet httpGet = new HttpGet(url);
        HttpResponse resp = null;
        try
        {
            Long t = System.currentTimeMillis();
            // The entity is left unread, so the caller must consume it to release the pooled
            // connection.
            resp = httpclient.execute(httpGet);
            OTTLog.d("ServerConnection.request", (System.currentTimeMillis()- t)+"毫秒:"+url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return resp;
    }
    
    public Cookie getCookie(){
        List<Cookie> cookies = httpclient.getCookieStore().getCookies();
        if (!cookies.isEmpty())
        {
            for (int i = 0; i < cookies.size(); i++)
            {
            	// The loop keeps the last cookie in the store. If the store is empty, the field
            	// keeps its earlier value.
            	cookie = cookies.get(i);
            }
        }
    	return cookie;
    }

    public synchronized String requestPost(String url, String postStr)
    {
        HttpPost httppost = new HttpPost(url);
		httppost.addHeader("Content-Type", "application/json");

		StringEntity se = null;

		try
		{
		    // The JSON body is encoded as UTF-8.
		    se = new StringEntity(postStr, HTTP.UTF_8);
		}
		catch (Exception e1)
		{
		    e1.printStackTrace();
		    // A null return here means the body could not be built, before any request is sent.
		    return null;
		}
		se.setContentType("text/json");

		se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
			"application/json"));
		httppost.setEntity(se);

		HttpResponse response = null;

		try
		{
		    response = httpclient.execute(httppost);
		}
		catch (Exception e1)
		{
		    e1.printStackTrace();
		    return null;
		}
		
		// 处理返回数据
		String rstXML = null;
		// Only 200 counts as success: any other code, even 201 or 204, gives null.
		if (response != null
			&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		{
		    try
		    {
				rstXML = EntityUtils.toString(response.getEntity());
		    }
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    }
		}
		else if (response != null && response.getEntity() != null)
		{
		    // the unread body would keep the pooled connection
		    try
		    {
				response.getEntity().consumeContent();
		    }
		    catch (IOException e)
		    {
		    	e.printStackTrace();
		    }
		}

		return rstXML;
    }

}
