/*
 * Robolectric tests for the common helpers: OTTLog's dated log file and logcat output, the Db
 * preference store, ServerConnection against local HTTP servers, and Util's hashing, time
 * formatting and package queries. ContentServer serves files out of a temporary folder, and each
 * test stops the servers it started in a finally block.
 */
package com.w.ott.client.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ottLogWritesLogcatAndTheDaysFile() throws Exception {
        OTTLog.d("Game", "loaded");
        OTTLog.e("Game", "failed", new IOException("refused"));
        // The file name is the current local date as yyyyMMdd followed by .log, under Config.PATH.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String text = new String(Files.readAllBytes(new File(Config.PATH, day + ".log").toPath()));
        assertTrue(text.contains(" Game loaded\r\n"));
        // An error entry carries seven asterisks before the tag, and the exception's toString
        // follows on its own CRLF-ended line.
        assertTrue(text.contains(" *******Game failed\r\njava.io.IOException: refused\r\n"));
        // Both calls, the debug one and the error one, also reach logcat under the given tag.
        assertEquals(2, ShadowLog.getLogsForTag("Game").size());
    }

    @Test
    public void dbKeepsPreferencesAndTellsTheFirstRunOnce() {
        Db db = Db.getInstance(context);
        // isFirst answers true only on its first call, so a second call on the same store gives
        // false.
        assertTrue(db.isFirst());
        assertFalse(db.isFirst());
        assertNull(db.getSharedPreferences("userId"));
        db.setSharedPreferences("userId", "u7");
        // getInstance(null) returns the instance made earlier with a real context, holding the
        // value just stored.
        assertEquals("u7", Db.getInstance(null).getSharedPreferences("userId"));
    }

    @Test
    public void serverConnectionAnswersBodiesAndErrorsAsItsCallersExpect() throws Exception {
        Files.write(folder.newFile("hello.txt").toPath(), "hello".getBytes());
        HttpServer server = ContentServer.start(folder.getRoot());
        String url = ContentServer.url(server);
        ServerConnection connection = ServerConnection.getInstance();
        try {
            assertEquals("hello", connection.request(url + "/hello.txt"));
            // For a missing file, request returns an error text rather than null, while
            // requestPost returns null in the same case.
            assertEquals("<Error>系统协议错误。</Error>", connection.request(url + "/missing.txt"));
            // After these requests, getCookie holds a cookie named JSESSIONID.
            assertEquals("JSESSIONID", connection.getCookie().getName());
            HttpResponse response = connection.requestResp(url + "/hello.txt");
            assertEquals("hello", EntityUtils.toString(response.getEntity()));
            assertEquals("hello", connection.requestPost(url + "/hello.txt", "{\"a\":1}"));
            assertNull(connection.requestPost(url + "/missing.txt", "{}"));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped, request reports the network error text and requestResp
        // returns null.
        assertEquals("<Error>无法访问网络。</Error>", connection.request(url + "/hello.txt"));
        assertNull(connection.requestResp(url + "/hello.txt"));
    }

    /**
     * The 60 s limit makes the test fail instead of hanging if a call blocks after the three 500
     * replies.
     */
    @Test(timeout = 60000)
    public void requestPostSendsUtf8AndGivesBackTheConnectionOfAnError() throws Exception {
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // Only /echo answers 200; any other path gets 500, with the request body echoed back
            // in both cases.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/echo") ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        String url = ContentServer.url(echo);
        try {
            for (int i = 0; i < 3; i++) {
                assertNull(ServerConnection.getInstance().requestPost(url + "/busy", "{}"));
            }
            // The Chinese JSON must round-trip exactly, which needs the body to be sent and read
            // as UTF-8.
            assertEquals("{\"name\":\"欢乐挑战\"}", ServerConnection.getInstance().requestPost(url + "/echo", "{\"name\":\"欢乐挑战\"}"));
        } finally {
            echo.stop(0);
        }
    }

    @Test
    public void utilHashesFormatsTimesAndReadsThePackage() {
        // MD5Encode gives upper-case hex digits.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Util.MD5Encode("abc"));
        Util util = new Util(context);
        // intToTime takes milliseconds and drops the remainder. 5999 ms is 5 s, giving "00:05";
        // 3723000 ms is 1 h 2 min 3 s; 90061000 ms is one day plus 1 h 1 min 1 s, prefixed by the
        // day count.
        assertEquals("00:05", util.intToTime(5999));
        assertEquals("01:02:03", util.intToTime(3723000));
        assertEquals("1天01:01:01", util.intToTime(90061000));
        assertEquals(1, util.getVersionCode());
        assertEquals("1.0", util.getVersionName());
        assertEquals((int) (10 * context.getResources().getDisplayMetrics().density), util.toDensity(10));
        assertFalse(util.existszfb());
        PackageInfo pay = new PackageInfo();
        pay.packageName = "com.yunos.tv.payment";
        shadowOf(context.getPackageManager()).installPackage(pay);
        // existszfb turns true once a package with exactly that name is installed in the shadow
        // package manager.
        assertTrue(util.existszfb());
    }
}
