package com.welmerio.sdk.billing.download;

import android.content.Context;

import com.welmerio.sdk.billing.net.ServerConnector;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * HttpDownloader for https:// URLs, with the SDK's SSL context when one was loaded, as
 * ServerConnector sets up its https calls.
 */
public class HttpsDownloader extends HttpDownloader {

    public HttpsDownloader(Context context, String url, File saveDir, int threads) throws IOException {
        super(context, url, saveDir, threads);
    }

    @Override
    protected HttpURLConnection open(URL url) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        if (ServerConnector.sslContext != null) {
            conn.setSSLSocketFactory(ServerConnector.sslContext.getSocketFactory());
        }
        return conn;
    }
}
