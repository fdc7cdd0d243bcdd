package com.w.ott.client.openhltz;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.w.ott.client.common.Config;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ContentServer;

/**
 * Starts the app as its host does: MainActivity against the content server's stand-in serving
 * stubs/content, then prints the page the WebView loads, or the update dialog.
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = ContentServer.start(new File("stubs/content"));
        Config.SERVER_URL = ContentServer.url(server) + "/hltz";
        System.out.println("content server stand-in: " + Config.SERVER_URL);
        WebView webView = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.web_view);
        MainLooper.until(() -> shadowOf(webView).getLastLoadedUrl() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            System.out.println("WebView loads " + shadowOf(webView).getLastLoadedUrl());
        } else {
            System.out.println("dialog " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        server.stop(0);
    }
}
