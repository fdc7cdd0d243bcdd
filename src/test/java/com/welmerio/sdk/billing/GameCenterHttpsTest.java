/*
 * Serves the billing configuration over HTTPS, with every HTTP base URL switched to the HTTPS
 * server and 150 notice entries put ahead of the real keys. The package bytes are then replaced so
 * that their MD5 no longer matches the one configured at start. The SDK is made to trust the
 * stub's certificate through ServerConnector.sslContext, and the test expects the error text, no
 * cached file and no install intent.
 */
package com.welmerio.sdk.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.w.ott.client.openhltz.MainLooper;
import com.welmerio.sdk.billing.api.GameInterface;
import com.welmerio.sdk.billing.net.ServerConnector;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BillingServers;

/** The configuration and the package over HTTPS; a package whose MD5 is not the configured one is thrown away. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterHttpsTest {

    @Test
    public void aPackageThatFailsItsMd5IsDeleted() throws Exception {
        BillingServers.start();
        // the service's configuration, its notices first, in more than 10000 bytes
        StringBuilder notices = new StringBuilder("\"sysConfig\":[");
        // Each entry is about 100 bytes in UTF-8, since its 21 Chinese characters take 3 bytes
        // each. The 150 entries come to some 15000 bytes, and the real keys follow only after
        // them.
        for (int i = 0; i < 150; i++) {
            notices.append("{\"key\":\"GAME_NOTICE_" + i + "\",\"value\":\"今日活动：登录即送金币，充值有礼，欢迎参加\"},");
        }
        byte[] config;
        try (InputStream in = new URL(BillingServers.httpUrl + "/config").openStream()) {
            // Swapping the base URL makes the package, query and inquiry URLs point at the HTTPS
            // server; the MD5 entry is left as it was.
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(BillingServers.httpUrl, BillingServers.httpsUrl)
                    .replace("\"sysConfig\":[", notices).getBytes(StandardCharsets.UTF_8);
        }
        // Port 0 lets the system pick a free port, which is read back below to build the
        // BIMS_GAME_BOOT address.
        HttpsServer service = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.setHttpsConfigurator(new HttpsConfigurator(BillingServers.sslContext));
        service.createContext("/config", exchange -> {
            // The length is sent up front, so the body goes out with a fixed Content-Length.
            exchange.sendResponseHeaders(200, config.length);
            exchange.getResponseBody().write(config);
            exchange.close();
        });
        service.start();
        BillingServers.middleware.put("BIMS_GAME_BOOT", "https://127.0.0.1:" + service.getAddress().getPort() + "/config");
        // serve computed the configured MD5 from the original bytes at start, so these replacement
        // bytes fail the check.
        BillingServers.gameCenter = "a package that changed on its way".getBytes();
        // ServerConnector is initialised before its static sslContext is set to the context that
        // trusts the stub's self-signed certificate; the HTTPS requests depend on that trust.
        ServerConnector.getInstance();
        ServerConnector.sslContext = BillingServers.sslContext;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GameInterface.initializeApp(game, GameInterfaceTest.GAME_ID, "欢乐挑战", "provider", "400", (code, id) -> { });
        MainLooper.until(() -> "游戏大厅下载安装出错，请返回重试".equals(GameCenterDownloadTest.progressText().getText().toString()));
        assertFalse(new File(game.getFilesDir(), "updateCache/gamecenter.apk").exists());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
