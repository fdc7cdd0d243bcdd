package com.welmerio.sdk.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.w.ott.client.openhltz.MainLooper;
import com.welmerio.sdk.billing.api.GameInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.BillingServers;

/** Without the game centre installed, initializeApp downloads its package over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterDownloadTest {

    /** The progress dialog's text. */
    static TextView progressText() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(2);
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
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
