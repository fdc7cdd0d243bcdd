/*
 * Drives the SDK through a game's whole session in one run, printing each callback and each
 * activity the SDK starts rather than asserting anything. The game centre's package is installed
 * on the shadow package manager, so initializeApp takes its start path. The test then plays the
 * centre's part with broadcasts: a registration, then a pay result. The steps must run in the
 * order shown, because each await counts every callback collected so far, not only those of the
 * latest call.
 */
package com.welmerio.sdk.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.w.ott.client.openhltz.MainLooper;
import com.welmerio.sdk.billing.api.GameInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BillingServers;

/**
 * A game's use of the billing SDK, against the stand-ins in stubs/; the example plays the game
 * centre's part. mvn -q test -Dtest=BillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    private static final int GAME_ID = 1001;
    /**
     * Callbacks can be added from threads other than the test's, so a copy-on-write list lets
     * await read the size while they arrive.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<String>();

    private void callback(String text) {
        System.out.println("callback " + text);
        callbacks.add(text);
    }

    /**
     * count is cumulative: 4 after the order result means init, the rejected fee, and both answers
     * to the polled order.
     */
    private void await(int count) throws InterruptedException {
        MainLooper.until(() -> callbacks.size() >= count);
    }

    private void started(Activity game) throws InterruptedException {
        // getNextStartedActivity consumes the intent, so the next call to started waits for a new
        // one.
        MainLooper.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        System.out.println("the SDK starts " + intent.getComponent().getClassName() + " " + intent.getExtras());
    }

    @Test
    public void play() throws Exception {
        BillingServers.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo center = new PackageInfo();
        center.packageName = "com.istv.appcenter";
        shadowOf(game.getPackageManager()).installPackage(center);

        GameInterface.initializeApp(game, GAME_ID, "欢乐挑战", "example provider", "400-000-0000",
                (code, appUserId) -> callback("initializeApp: " + code + ", " + appUserId));
        started(game);
        // the game centre registers the game
        game.sendBroadcast(new Intent("com.ysten.gamecenter.broadcast").putExtra("appuserid", "app-7")
                .putExtra("ystenid", "ys-7").putExtra("userid", 7L).putExtra("deviceid", "dev-7")
                .putExtra("isAnonymous", false).putExtra("user", "player7"));
        await(1);

        GameInterface.IPayCallback pay = (status, index, msg) -> callback("doBilling: " + status + ", " + index + ", " + msg);
        // "ten" is not a fee, so pay is called back at once without any activity being started,
        // and the total reaches 2.
        GameInterface.doBilling(game, true, "金币", "coin-10", "ten", 1, "ext", "sign", pay);
        await(2);
        GameInterface.doBilling(game, true, "金币", "coin-10", "1.00", 1, "ext", "sign", pay);
        started(game);
        // the game centre answers that the order waits for payment; the SDK polls it
        game.sendBroadcast(new Intent("com.ysten.gamecenter.broadcast." + GAME_ID).putExtra("result", 2)
                .putExtra("sequenceId", "seq-1").putExtra("extra", "ext").putExtra("times", 2).putExtra("interval", 1));
        await(4);

        GameInterface.monthAuth(game, (code, message) -> callback("monthAuth: " + code + ", " + message));
        await(5);
        GameInterface.doCost(10);
        GameInterface.exit();
        // Gives the reports from doCost and exit real time to reach the log collector before its
        // count is printed.
        Thread.sleep(1000);
        System.out.println("the log collector received " + BillingServers.received.size() + " reports");
    }
}
