/*
 * Prepares the app's data directory before initializeApp: the version-named file, and a Game.ini
 * holding SENDLOG=0 in place of the SENDLOG=1 GameInterfaceTest sees written. doCost's report must
 * then be logged once under its tag, and nothing may reach the collector.
 */
package com.welmerio.sdk.billing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.welmerio.sdk.billing.api.GameInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.BillingServers;

/** A Game.ini with SENDLOG=0, kept since this SDK version first ran, keeps reports in logcat. */
@RunWith(RobolectricTestRunner.class)
public class GameLoggerOffTest {

    @Test
    public void reportsStayInLogcat() throws Exception {
        BillingServers.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        File data = game.getFilesDir().getParentFile();
        new File(data, "V3.2.5.31").createNewFile();
        new File(data, "res").mkdirs();
        Files.write(new File(data, "res/Game.ini").toPath(), "SENDLOG=0\n".getBytes());
        GameInterface.initializeApp(game, GameInterfaceTest.GAME_ID, "欢乐挑战", "provider", "400", (code, id) -> { });
        GameInterface.doCost(5);
        // A second of real time gives an asynchronous report the chance to reach the collector, if
        // one were sent.
        Thread.sleep(1000);
        assertEquals(1, ShadowLog.getLogsForTag("GameSdkCost").size());
        assertEquals(0, BillingServers.received.size());
    }
}
