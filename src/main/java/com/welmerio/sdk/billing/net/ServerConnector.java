/*
 * Talks to a local configuration service and a remote server over HTTP and HTTPS, through a lazily
 * created singleton that also holds a TLS context built from a bundled BKS keystore.
 * initBootAddress must run before requestByType, because it fills the static baseUrl that
 * requestByType appends its type query to. fetchUic and fetchTogether store values in DeviceConfig
 * that findUsers then reads to build its URL, so both must run before it. Failures come back as
 * return values ("", "UNCONNECT" or "ERROR", depending on the method) rather than as exceptions.
 */
package com.welmerio.sdk.billing.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.welmerio.sdk.billing.log.DeviceConfig;


/**
 * 
 * 接口封装通讯层类，负责所有请求的封装与入口接口
 * 在创建单实例时创建sslcontext,用来链接https认证
 *
 */
public class ServerConnector {

	public static String orderQueryUrl = null;
	/**
	 * Set by initBootAddress from the boot response and read by requestByType as its HTTPS
	 * endpoint; it stays null until a boot call returns a non-empty body.
	 */
	public static String baseUrl = null;
	public static String bootUrl = "http://127.0.0.1:8070/Interface.mfg?Cmd=IGetValue&Key=BIMS_GAME_BOOT";
	public static String gameCenterVersion = "0";
	public static String gameCenterUrl = "";
	public static String gameCenterMd5 = "";
	public static int heartBeatSeconds = 60; 

	public static String inquiryUrl = "";
	private static ServerConnector instance = null;
	HttpClient httpClient = null;
	/**
	 * Built once in getInstance. It is null when both build attempts failed, and
	 * configureConnection then leaves the connection's default socket factory in place.
	 */
	public static SSLContext sslContext;

	/**
	 * The TLS context is built only on the first call. If both attempts return null, later calls
	 * do not try again and sslContext stays null.
	 */
	public static ServerConnector getInstance() {

		if (instance == null) {
			instance = new ServerConnector();
			sslContext = createSslContext();
			
			// retry once if the first attempt failed
			if (sslContext == null) {
				sslContext = createSslContext();
			}
		}

		return instance;
	}

	/**
	 * Performs a GET with a 15 s connect and 10 s read timeout and decodes a 200 body as UTF-8. It
	 * returns "UNCONNECT" for any other status, "ERROR" on any exception, and "" if execute
	 * returned null; each call builds and shuts down its own client.
	 */
	public String fetchUrl(String urlStr) {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000); // 设置连接超时
		HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
		HttpGet request = new HttpGet(urlStr);

		String entitiy = "";

		HttpClient httpClient = new DefaultHttpClient(httpParams);
		try {
			HttpResponse response = httpClient.execute(request);

			if (response == null) {
				entitiy = "";
			} else {
				int getStatusCode = response.getStatusLine().getStatusCode();
				if (getStatusCode == HttpStatus.SC_OK) {
					entitiy = EntityUtils.toString(response.getEntity(), "utf-8");
				} else {
					Log.e("ConnectPost", "Get(): state: " + getStatusCode);
					entitiy = "UNCONNECT";
				}
			}

		} catch (Exception e) {
			Log.e("ConnectPost", "getResponse occur exception:" + e.toString());
			entitiy = "ERROR";
			e.printStackTrace();
		} finally {
			// Shutting down the connection manager releases the sockets of this one-off client; a
			// failure here is only logged, so the result already computed is still returned.
			if (httpClient != null) {
				try {
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					Log.e("ConnectPost", "Exception when close httpClient,e:" + e.toString());
					e.printStackTrace();
				}
			}
		}

		return entitiy;

	}
	
	/**
	 * Sends type as a URL-encoded query parameter to baseUrl over HTTPS, so type "pay now" gives
	 * baseUrl?type=pay+now. It returns the raw body on 200, "UNCONNECT" for other codes and
	 * "ERROR" on any exception.
	 */
	public String requestByType(String type){
		String result = null;
		try {	
			String address = baseUrl;
			
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			NameValuePair pair = new BasicNameValuePair("type", type);
			param.add(pair);

			String paramString = URLEncodedUtils.format(param, "UTF-8");
			
			address = address + "?" + paramString;
			URL url = new URL(address);
			Log.i("ConnectPost","all address url:"+url);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			configureConnection(conn);

			conn.connect();

			int code = 0;
			
			code = conn.getResponseCode();
			// The input stream is opened before the code is checked, so a status of 400 or above
			// throws here and yields "ERROR"; only the remaining non-200 codes reach the
			// "UNCONNECT" branch.
			InputStream stream = conn.getInputStream();
			
			Log.i("ConnectPost","code:"+code);
			if (code == 200) {
				// Reads in chunks of up to 10000 bytes until read returns -1; the collected bytes
				// are decoded with the platform default charset, not the UTF-8 used by fetchUrl.
				byte[] data = new byte[10000];
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int inputStreamLength;
				while ((inputStreamLength = stream.read(data)) != -1) {
					body.write(data, 0, inputStreamLength);
				}
				result = new String(body.toByteArray());
			} else {
				result = "UNCONNECT";
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		return result;
	}
	
	/**
	 * Applies the shared TLS context, the platform default hostname verifier, no-cache headers, 10
	 * s timeouts and the POST method. It must run before connect(), because a connection rejects
	 * these settings once it is connected.
	 */
	void configureConnection(HttpsURLConnection connection) {
		Log.i("ConnectPost","start initConnect:"+sslContext);
		if (sslContext != null) {
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
		}

		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();

		connection.setHostnameVerifier(verifier);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty("Accept", "*/*");
		connection.setRequestProperty("Pragma", "No-cache");
		connection.setRequestProperty("Cache-Control", "no-cache");
		connection.setRequestProperty("connection", "keep-alive");
		connection.setRequestProperty("accept-charset", "utf-8");
		connection.setRequestProperty("Content-Type", "text/xml");

		connection.setConnectTimeout(10 * 1000);
		connection.setReadTimeout(10 * 1000);
		try {
			// A ProtocolException from setRequestMethod is only logged, so the connection keeps
			// its previous method.
			connection.setRequestMethod("POST");
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
		connection.setRequestProperty("Charset", "utf-8");
		connection.setRequestProperty("connection", "keep-alive");

	}
	
	/**
	 * Loads the same keystore asset into two BKS stores, one for the key managers and one for the
	 * trust managers, and initializes a TLS context with both. Any exception, including
	 * DeviceConfig.appContext not yet being set, makes it return null.
	 */
	public static SSLContext createSslContext() {

		SSLContext tempContext = null;


		try {

			Log.i("ConnectPost","start initsslcontext");

			tempContext = SSLContext.getInstance("TLS");

			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
			Log.i("ConnectPost","middle1 initsslcontext");
			KeyStore ksKey = KeyStore.getInstance("BKS");

			KeyStore ksTrust = KeyStore.getInstance("BKS");

			Log.i("ConnectPost","middle2 initsslcontext");
			InputStream inputStream = DeviceConfig.appContext.getAssets().open("server_trust.keystore");
			ksKey.load(inputStream, "<keystore-password>".toCharArray());
			// Rewinds the asset stream so the second load reads the keystore from its start. If
			// the stream cannot be reset, the exception is caught and the method returns null.
			inputStream.reset();
			ksTrust.load(inputStream, "<keystore-password>".toCharArray());
			inputStream.close();
			Log.i("ConnectPost","middle3 initsslcontext");

			keyManagerFactory.init(ksKey, "<keystore-password>".toCharArray());
			trustManagerFactory.init(ksTrust);
			Log.i("ConnectPost","middle4 initsslcontext");
			// Passing null for the SecureRandom makes the context use the default randomness
			// source.
			tempContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

			Log.i("ConnectPost","end initsslcontext");
		} catch (Exception e) {

			Log.i("ConnectPost","init sslcontext error");
			e.printStackTrace();
			tempContext = null;

		}
		return tempContext;
	}

	public static class AllowAllHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}


	/**
	 * Any non-empty response counts as success, whatever its content. Because httpGetString
	 * returns "" on every failure, a failed boot call leaves baseUrl at its previous value and
	 * returns false.
	 */
	public boolean initBootAddress() {	

		String address = httpGetString(bootUrl);

		Log.d("ConnectPost", "GAME BOOT:" + address);

		if (!TextUtils.equals(address, "")) {
			baseUrl = address;
			return true;
		}

		return false;
	}
	
	/**
	 * Fetches a value from the local service and caches a non-empty body in
	 * DeviceConfig.uicAddress for findUsers. It returns the body, or "" on a non-200 status, a
	 * null response or an exception during the request. EntityUtils.toString here uses the
	 * entity's declared charset, falling back to ISO-8859-1.
	 */
	public String fetchUic() {	
		String entitiy = "";
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000); // 设置连接超时
		HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
		String url = "http://127.0.0.1:8070/Interface.mfg?Cmd=IGetValue&Key=BIMS_UIC";
		HttpGet request = new HttpGet(url);

		HttpClient httpClient = new DefaultHttpClient(httpParams);
		try
		{
			HttpResponse response = httpClient.execute(request);

			if (response != null)
			{
				int getStatusCode = response.getStatusLine().getStatusCode();

				Log.i("ConnectPost", "getResponse url:" + url + ",getStatusCode:" + getStatusCode);

				if (getStatusCode == HttpStatus.SC_OK)
				{
					entitiy = EntityUtils.toString(response.getEntity());	
					if (!TextUtils.isEmpty(entitiy))
					{
						DeviceConfig.uicAddress = entitiy;
					}
					Log.i("ConnectPost", "getResponse url:" + url + ",entitiy:" + entitiy);
					
				}
				else
				{
					Log.e("ConnectPost", "Get(): state: " + getStatusCode);
					entitiy = "";
				}
			}
		}
		catch (Exception e)
		{
			Log.e("ConnectPost", "getResponse occur exception:" + e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (httpClient != null)
			{
				try
				{
					httpClient.getConnectionManager().shutdown();
				}
				catch (Exception e)
				{
					Log.e("ConnectPost", "Exception when close httpClient,e:" + e.toString());
					e.printStackTrace();
				}
			}
		}
		return entitiy;

	}
	
	/**
	 * Parses a reply such as {"uid":"u1","together":[{"oprUids":"o1"}]} and stores "u1" in
	 * DeviceConfig.uid and "o1" in DeviceConfig.oprUids, each only when non-empty.
	 */
	public String fetchTogether()
	{	
		String entitiy = "";
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000); // 设置连接超时
		HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
		String url = "http://127.0.0.1:8200/Interface.mfg?Cmd=IGetValue&Key=BMTogether";
		HttpGet request = new HttpGet(url);

		HttpClient httpClient = new DefaultHttpClient(httpParams);
		try
		{
			HttpResponse response = httpClient.execute(request);

			if (response != null)
			{
				int getStatusCode = response.getStatusLine().getStatusCode();

				Log.i("ConnectPost", "getResponse url:" + url + ",getStatusCode:" + getStatusCode);

				if (getStatusCode == HttpStatus.SC_OK)
				{
					entitiy = EntityUtils.toString(response.getEntity());	
					
					String uid = "";
					String oprUid = "";
					
					// If parsing fails, or the together array is missing or empty, the exception
					// is caught before either DeviceConfig field is written, and the body already
					// read is still returned.
					JSONObject reponse = new JSONObject(entitiy);
					uid = reponse.optString("uid");
					JSONArray together = reponse.optJSONArray("together");
					JSONObject oprItem = together.getJSONObject(0);
					
					oprUid = oprItem.optString("oprUids");
					
					Log.i("ConnectPost", "getResponse url:" + url + ",reponse:" + entitiy);
					
					if (!TextUtils.isEmpty(uid))
					{
						DeviceConfig.uid = uid;
					}
					
					if (!TextUtils.isEmpty(oprUid))
					{
						DeviceConfig.oprUids = oprUid;
					}
					
				}
				else
				{
					Log.e("ConnectPost", "Get(): state: " + getStatusCode);
					entitiy = "";
				}
			}
		}
		catch (Exception e)
		{
			Log.e("ConnectPost", "getResponse occur exception:" + e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (httpClient != null)
			{
				try
				{
					httpClient.getConnectionManager().shutdown();
				}
				catch (Exception e)
				{
					Log.e("ConnectPost", "Exception when close httpClient,e:" + e.toString());
					e.printStackTrace();
				}
			}
		}
		return entitiy;

	}

	/**
	 * Builds the URL from DeviceConfig.uicAddress, uid and oprUids, so fetchUic and fetchTogether
	 * must have filled these first; the values are appended without URL encoding. It returns the
	 * body on 200 and "" for every other outcome.
	 */
	public String findUsers() {	
		String url = "/example-uic-facade/userservice/2.0/findUsers?uid=" +DeviceConfig.uid+ "&oprUids=" +DeviceConfig.oprUids;
		url = DeviceConfig.uicAddress + url;
		String entitiy = "";
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000); // 设置连接超时
		HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
		HttpGet request = new HttpGet(url);

		HttpClient httpClient = new DefaultHttpClient(httpParams);
		try
		{
			HttpResponse response = httpClient.execute(request);

			if (response != null)
			{
				int getStatusCode = response.getStatusLine().getStatusCode();

				Log.i("ConnectPost", "getResponse url:" + url + ",getStatusCode:" + getStatusCode);

				if (getStatusCode == HttpStatus.SC_OK)
				{
					entitiy = EntityUtils.toString(response.getEntity());	
				}
				else
				{
					Log.e("ConnectPost", "Get(): state: " + getStatusCode);
					entitiy = "";
				}
			}
		}
		catch (Exception e)
		{
			Log.e("ConnectPost", "getResponse occur exception:" + e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (httpClient != null)
			{
				try
				{
					httpClient.getConnectionManager().shutdown();
				}
				catch (Exception e)
				{
					Log.e("ConnectPost", "Exception when close httpClient,e:" + e.toString());
					e.printStackTrace();
				}
			}
		}
		return entitiy;
	}
	
	
	/**
	 * Generic GET with a 10 s connect and 20 s read timeout. It returns the body on 200 and "" for
	 * every other outcome, which initBootAddress treats as failure.
	 */
	public String httpGetString(String url) {	
		
		String entitiy = "";
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000); // 设置连接超时
		HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
		HttpGet request = new HttpGet(url);

		HttpClient httpClient = new DefaultHttpClient(httpParams);
		try
		{
			HttpResponse response = httpClient.execute(request);

			if (response != null)
			{
				int getStatusCode = response.getStatusLine().getStatusCode();

				Log.i("ConnectPost", "getResponse url:" + url + ",getStatusCode:" + getStatusCode);

				if (getStatusCode == HttpStatus.SC_OK)
				{
					entitiy = EntityUtils.toString(response.getEntity());	
				}
				else
				{
					Log.e("ConnectPost", "Get(): state: " + getStatusCode);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("ConnectPost", "getResponse occur exception:" + e.toString());
			e.printStackTrace();
		}
		finally
		{
			if (httpClient != null)
			{
				try
				{
					httpClient.getConnectionManager().shutdown();
				}
				catch (Exception e)
				{
					Log.e("ConnectPost", "Exception when close httpClient,e:" + e.toString());
					e.printStackTrace();
				}
			}
		}
		return entitiy;

	}
}
