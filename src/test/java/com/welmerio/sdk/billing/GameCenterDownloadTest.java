/*
 * Covers initializeApp when the game centre's package is not installed. The SDK reads the
 * configuration named by the middleware's BIMS_GAME_BOOT key, downloads the package it names into
 * updateCache, checks it and starts an install. One test expects the file to match
 * stubs/gamecenter.apk byte for byte, an ACTION_VIEW intent for it, a finishing activity and a
 * killed process. The other serves a configuration whose GAME_APK_MD5 value is empty and expects
 * the error text, with no file and no intent. Each test first clears the SDK's static HTTP loader.
 */
package com.welmerio.sdk.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.w.ott.client.openhltz.MainLooper;
import com.welmerio.sdk.billing.api.GameInterface;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.BillingServers;
import stubs.ContentServer;

/** Without the game centre installed, initializeApp downloads its package over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The progress dialog's text. */
    static TextView progressText() {
        // Finds the text by position: the third child of the content view's first child. A change
        // in the dialog's layout order breaks this helper and GameCenterHttpsTest, which reuses
        // it.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(2);
    }

    @Before
    public void newProcess() throws Exception {
        // httpLoader is static, so without resetting it to null one test's loader would carry into
        // the next test in the same class.
        Field loader = GameInterface.class.getDeclaredField("httpLoader");
        loader.setAccessible(true);
        loader.set(null, null);
    }

    @Test
    public void thePackageIsDownloadedCheckedAndInstalled() throws Exception {
        BillingServers.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GameInterface.initializeApp(game, GameInterfaceTest.GAME_ID, "欢乐挑战", "provider", "400", (code, id) -> { });
        MainLooper.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent install = shadowOf(game).getNextStartedActivity();
        File apk = new File(game.getFilesDir(), "updateCache/gamecenter.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(Files.readAllBytes(new File("stubs/gamecenter.apk").toPath()), Files.readAllBytes(apk.toPath()));
        assertEquals("游戏大厅已下载完成，请安装后重启游戏", progressText().getText().toString());
        // ShadowProcess records the kill instead of ending the JVM, so the test can assert it.
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aPackageWithoutAnMd5IsNotInstalled() throws Exception {
        BillingServers.start();
        String config;
        try (InputStream in = new URL(BillingServers.httpUrl + "/config").openStream()) {
            // The regex keeps the key, the separator and the opening quote, and drops the value's
            // word characters. GAME_APK_MD5 becomes an empty string while the rest of the
            // configuration stays as served.
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(\"GAME_APK_MD5\",\"value\":\")\\w*", "$1");
        }
        Files.write(new File(folder.getRoot(), "config").toPath(), config.getBytes(StandardCharsets.UTF_8));
        String boot = BillingServers.middleware.get("BIMS_GAME_BOOT");
        // BillingServers keeps its middleware map across tests, so the finally block puts the
        // original address back.
        BillingServers.middleware.put("BIMS_GAME_BOOT", ContentServer.url(ContentServer.start(folder.getRoot())) + "/config");
        try {
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();
            GameInterface.initializeApp(game, GameInterfaceTest.GAME_ID, "欢乐挑战", "provider", "400", (code, id) -> { });
            MainLooper.until(() -> "游戏大厅下载安装出错，请返回重试".equals(progressText().getText().toString()));
            // Neither a cached file nor an install intent remains, so a package without a
            // configured MD5 ends the download as an error.
            assertFalse(new File(game.getFilesDir(), "updateCache/gamecenter.apk").exists());
            assertNull(shadowOf(game).getNextStartedActivity());
        } finally {
            BillingServers.middleware.put("BIMS_GAME_BOOT", boot);
        }
    }
}
