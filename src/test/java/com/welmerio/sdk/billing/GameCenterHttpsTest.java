package com.welmerio.sdk.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.w.ott.client.openhltz.MainLooper;
import com.welmerio.sdk.billing.api.GameInterface;
import com.welmerio.sdk.billing.net.ServerConnector;

import java.io.File;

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
        BillingServers.middleware.put("BIMS_GAME_BOOT", BillingServers.httpsUrl + "/config");
        BillingServers.gameCenter = "a package that changed on its way".getBytes();
        ServerConnector.getInstance();
        ServerConnector.sslContext = BillingServers.sslContext;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GameInterface.initializeApp(game, GameInterfaceTest.GAME_ID, "欢乐挑战", "provider", "400", (code, id) -> { });
        MainLooper.until(() -> "游戏大厅下载安装出错，请返回重试".equals(GameCenterDownloadTest.progressText().getText().toString()));
        assertFalse(new File(game.getFilesDir(), "updateCache/gamecenter.apk").exists());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
