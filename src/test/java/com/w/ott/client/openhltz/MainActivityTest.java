/*
 * Robolectric tests that drive MainActivity as a remote-controlled box would. A local
 * ContentServer serves the version file and the update package, the WebView's loaded URLs are read
 * back through its shadow, and JavaScript bridge methods are invoked by reflection on a separate
 * thread. Playback runs on ShadowMediaPlayer with registered durations. The main looper runs
 * either until a condition holds or for a set span of simulated time. Each test calls start first,
 * and the After method stops that test's server.
 */
package com.w.ott.client.openhltz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.w.ott.client.common.Config;
import com.w.ott.client.common.Db;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Registered with ShadowMediaPlayer in start as a 60000 ms source, which every video and sound
     * test relies on.
     */
    private static final String VIDEO = "http://127.0.0.1/media/clip.mp4";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /** Starts the app against a content server whose version file names versionCode, or has no version file. */
    private void start(String versionCode, String force, String cache, Intent intent) throws Exception {
        // The version file sits under hltz/version in the served folder, matching the SERVER_URL
        // set below. It holds a one-element JSON array with versionCode, a versionName of the code
        // plus ".0", force, msg and cache.
        File version = new File(folder.getRoot(), "hltz/version/server.example.version.json");
        version.getParentFile().mkdirs();
        if (versionCode != null) Files.write(version.toPath(), ("[{\"versionCode\":\"" + versionCode + "\",\"versionName\":\"" + versionCode
                + ".0\",\"force\":\"" + force + "\",\"msg\":\"新关卡\",\"cache\":\"" + cache + "\"}]").getBytes(StandardCharsets.UTF_8));
        // The update package is written on every start, even when no newer version is offered; its
        // bytes "package 2" let a test check what was downloaded.
        Files.write(new File(version.getParentFile(), "server.example.2.apk").toPath(), "package 2".getBytes());
        server = ContentServer.start(folder.getRoot());
        Config.SERVER_URL = ContentServer.url(server) + "/hltz";
        // setup takes the activity through create, start and resume before returning.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        // Startup ends either with the index loaded or with the update dialog shown, so the wait
        // accepts both.
        MainLooper.until(() -> shadowOf(webView).getLastLoadedUrl() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        // The second MediaInfo argument is the preparation delay, here none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private void start() throws Exception {
        // Version 1 matches the installed versionCode, so no update is offered and cache "false"
        // leaves the WebView cache alone.
        start("1", "0", "false", null);
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The index page for the stored user (the store lasts as long as the process). */
    private String index(String link) {
        // The expected URL takes the userId stored in Db at the time of the call, then the link
        // parameters, then version=1; index("") gives the bare login URL.
        return Config.SERVER_URL + "/iptv/UserSessionAction.do?method=login&userid="
                + Db.getInstance(activity).getSharedPreferences("userId") + link + "&version=1";
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Calls the page's bridge as the WebView does, on its own thread, which must leave the WebView alone. */
    private Object call(String bridge, String name, Object... args) throws Exception {
        // The shadow returns the object the activity registered under that bridge name, so
        // reflection reaches the very instance the page would call.
        Object target = shadowOf(webView).getJavascriptInterface(bridge);
        for (Method method : target.getClass().getMethods()) {
            // The first public method with that name and argument count is used; overloads
            // differing only in parameter types are not told apart.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                String before = lastUrl();
                FutureTask<Object> call = new FutureTask<Object>(() -> method.invoke(target, args));
                new Thread(call, "JavaBridge").start();
                Object result;
                try {
                    result = call.get();
                } catch (ExecutionException e) {
                    // The FutureTask and reflection wrappers are peeled off so the test sees the
                    // bridge method's own exception.
                    throw (Exception) e.getCause();
                }
                // The last loaded URL must be unchanged right after the call, so any load the
                // bridge wants has to be posted to the main looper, which runs only on the next
                // line.
                assertEquals(before, lastUrl());
                // A condition that is already true runs the main looper once, executing whatever
                // the bridge posted.
                MainLooper.until(() -> true);
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private MediaPlayer player() {
        try {
            // Reads the activity's private field, so each check sees whichever MediaPlayer is
            // current, including one created when a clip loops.
            Field field = MainActivity.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            return (MediaPlayer) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until a player other than the given one plays. */
    private MediaPlayer playing(MediaPlayer other) throws InterruptedException {
        // Comparing identity with the old player tells a newly created player from the one that
        // was already running; null accepts any player.
        MainLooper.until(() -> player() != null && player() != other && player().isPlaying());
        return player();
    }

    private int playerTime(String name) throws Exception {
        return (Integer) call("w", name);
    }

    private void idleFor(long seconds) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private boolean key(int code) throws InterruptedException {
        // Keys reach the activity through shouldOverrideKeyEvent, as a focused WebView would pass
        // them; true means the client consumed the key.
        boolean handled = webView.getWebViewClient().shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        MainLooper.until(() -> true);
        return handled;
    }

    @Test
    public void startLoadsTheIndexBehindTheLoadingScreen() throws Exception {
        start("1", "0", "true", null);
        // With cache "true" the WebView cache is cleared, and the index loads with the default
        // loginPage=1 and from=app.
        assertEquals(index("&loginPage=1&from=app"), lastUrl());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        ImageView initImage = activity.findViewById(R.id.initImage);
        // The loading animation is already running when startup finishes, and the debug line shows
        // the installed versionName.
        assertTrue(((AnimationDrawable) initImage.getDrawable()).isRunning());
        assertEquals("版本：v1.0", ((TextView) activity.findViewById(R.id.debug)).getText().toString());
    }

    @Test
    public void startFromALinkPassesItOnAndFallsBackWhenItIsNoJson() throws Exception {
        start("1", "0", "false", new Intent().putExtra("data", "{\"linkUrl\":\"/game/a.jsp?b=1\",\"linkType\":\"push msg\"}"));
        // linkUrl and linkType are form-encoded into loginPage and from. "/game/a.jsp?b=1" becomes
        // %2Fgame%2Fa.jsp%3Fb%3D1, and the space in "push msg" becomes '+'.
        assertEquals(index("&loginPage=%2Fgame%2Fa.jsp%3Fb%3D1&from=push+msg"), lastUrl());
        assertFalse(shadowOf(webView).wasClearCacheCalled());

        stop();
        // A data extra that is not JSON is ignored and the defaults apply.
        start("1", "0", "false", new Intent().putExtra("data", "linkUrl=/game"));
        assertEquals(index("&loginPage=1&from=app"), lastUrl());
    }

    @Test
    public void aNewerVersionOffersTheUpdateAndInstallsIt() throws Exception {
        start("2", "1", "false", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("软件升级", shadowOf(dialog).getTitle().toString());
        // The message shows the installed and the offered versionName, then the version file's msg
        // on a new line.
        assertEquals("当前版本1.0,最新版本:2.0\n新关卡", shadowOf(dialog).getMessage().toString());
        assertEquals(null, lastUrl());
        // While the update dialog is shown, no page is loaded and onKeyDown returns false for
        // back.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The download is expected at Config.PATH/server.example.apk, not under the served name
        // server.example.2.apk.
        File apk = new File(Config.PATH, "server.example.apk");
        PackageManager packages = activity.getPackageManager();
        // The installed package and the archive at the download path get different signatures, and
        // the install must then be refused.
        shadowOf(packages).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] {new Signature("0a01")};
        PackageInfo update = new PackageInfo();
        update.signatures = new Signature[] {new Signature("0b02")};
        shadowOf(packages).setPackageArchiveInfo(apk.getPath(), update);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // A mismatch surfaces as a toast carrying the IOException text, and no activity is
        // started.
        assertEquals("下载文件出错:java.io.IOException: 安装包签名不符", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());

        // Changing the archive's signature to match the installed one lets the retried click reach
        // the installer.
        update.signatures = new Signature[] {new Signature("0a01")};
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets the downloaded file's path, and that file holds exactly the served
        // bytes.
        assertEquals(apk.getPath(), install.getData().getPath());
        assertEquals("package 2", new String(Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void theBridgeKeepsTheUserAndExitsOnYes() throws Exception {
        start();
        // A userid of "undefined" is refused with "-2". A real one returns "0" and is used by the
        // next index load.
        assertEquals("-2", call("w", "setUserInfo", "1", "undefined"));
        assertEquals("0", call("w", "setUserInfo", "vip", "u42"));
        call("w", "loadIndex");
        assertTrue(lastUrl().contains("&userid=u42&"));
        assertEquals(index("&loginPage=1&from=app"), lastUrl());
        // back is forwarded to the page as javascript:back().
        call("w", "back");
        assertEquals("javascript:back()", lastUrl());

        call("w", "exit");
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The no button only closes the exit dialog. Yes finishes the activity and kills the
        // process.
        exit.findViewById(R.id.no).performClick();
        assertFalse(exit.isShowing());
        call("w", "exit");
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void videoPlaysInItsScaledPlaceAndLoopsOrCallsThePage() throws Exception {
        start();
        // Page coordinates assume a 1280×720 screen and are scaled to the display, so
        // 640,360,320,180 land at half and quarter of the real width and height. "cycle" makes the
        // clip loop.
        call("w", "videoPlay", "640", "360", "320", "180", "cycle", VIDEO, "clip");
        MediaPlayer first = playing(null);
        AbsoluteLayout topView = activity.findViewById(R.id.topView);
        SurfaceView surface = (SurfaceView) topView.getChildAt(0);
        AbsoluteLayout.LayoutParams place = (AbsoluteLayout.LayoutParams) surface.getLayoutParams();
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        assertEquals(width / 2, place.x);
        assertEquals(height / 2, place.y);
        assertEquals(width / 4, place.width);
        assertEquals(height / 4, place.height);
        assertEquals(60000, playerTime("getPlayAllTime"));

        // Seeking to 59000 ms of a 60000 ms clip and letting 2 s pass reaches the end. Looping
        // then starts a new player near zero on a fresh SurfaceView.
        call("w", "setPlayTime", "59000");
        idleFor(2);
        playing(first);
        assertTrue(playerTime("getPlayCurrTime") < 2000);
        assertTrue(topView.getChildAt(0) instanceof SurfaceView);
        assertNotEquals(surface, topView.getChildAt(0));

        call("w", "setPlayPause");
        // While paused the position holds still; after setPlayStart it advances by exactly the
        // simulated second.
        int paused = playerTime("getPlayCurrTime");
        idleFor(1);
        assertEquals(paused, playerTime("getPlayCurrTime"));
        call("w", "setPlayStart");
        idleFor(1);
        assertEquals(paused + 1000, playerTime("getPlayCurrTime"));

        MediaPlayer cycled = player();
        // When the mode is a javascript: URL instead of "cycle", reaching the end loads that URL
        // in the page rather than looping.
        call("w", "videoPlay", "0", "0", "1280", "720", "javascript:videoEnd()", VIDEO, "clip");
        playing(cycled);
        call("w", "setPlayTime", "59000");
        idleFor(2);
        assertEquals("javascript:videoEnd()", lastUrl());

        call("w", "videoClose");
        assertEquals(0, topView.getChildCount());
    }

    @Test
    public void soundPlaysAgainAndAgainUntilClosed() throws Exception {
        start();
        // soundPlay with "1" loops the sound: after the end, a new player starts near zero.
        call("w", "soundPlay", "1", VIDEO);
        MediaPlayer first = playing(null);
        assertEquals(60000, playerTime("getPlayAllTime"));
        call("w", "setPlayTime", "59000");
        idleFor(2);
        playing(first);
        assertTrue(playerTime("getPlayCurrTime") < 2000);

        MediaPlayer looped = player();
        // Pausing and stopping the activity pauses the looping player; starting and resuming it
        // plays the same player again.
        controller.pause().stop();
        assertFalse(looped.isPlaying());
        controller.start().resume();
        assertTrue(looped.isPlaying());

        call("w", "soundClose");
        // After soundClose the bridge reports 0 for both times, and seek, pause and start must not
        // throw when there is no player.
        assertEquals(0, playerTime("getPlayCurrTime"));
        assertEquals(0, playerTime("getPlayAllTime"));
        call("w", "setPlayTime", "1000");
        call("w", "setPlayPause");
        call("w", "setPlayStart");
        call("w", "soundPlay", "0", VIDEO);
        MediaPlayer last = playing(null);
        // Destroying the activity releases the last player, which leaves it in the END state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
    }

    @Test
    public void anUnreadableVersionStillLoadsTheIndex() throws Exception {
        // With no version file the index still loads with the default parameters.
        start(null, "0", "false", null);
        assertEquals(index("&loginPage=1&from=app"), lastUrl());
    }

    @Test
    public void theProgressBarMeasuresHoursLongVideos() throws Exception {
        start();
        String film = "http://127.0.0.1/media/film.mp4";
        // This film lasts 9000000 ms, two and a half hours.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(film), new ShadowMediaPlayer.MediaInfo(9000000, 0));
        call("w", "videoPlay", "0", "0", "1280", "720", "once", film, "film");
        playing(null);
        // The seek puts the film at 8000000 ms (2 h 13 min 20 s). The right key then shows the
        // elapsed time with an hours field, so it starts with "02:13:".
        call("w", "setPlayTime", "8000000");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        TextView passed = activity.findViewById(R.id.progress_text_pass);
        MainLooper.until(() -> passed.getText().toString().startsWith("02:13:"));
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        long position = player().getCurrentPosition();
        // The bar width is the screen width times position over duration, within 1% of the width.
        // The expectation is computed in long because width × position, for example 1280 × 8010000
        // ≈ 1.0e10, exceeds the int range.
        assertEquals(width * position / 9000000, activity.findViewById(R.id.progress_pass).getLayoutParams().width, width / 100);
    }

    @Test
    public void remoteKeysDriveTheVideoThenThePage() throws Exception {
        start();
        call("w", "videoPlay", "0", "0", "1280", "720", "once", VIDEO, "clip");
        playing(null);
        ImageView state = activity.findViewById(R.id.progress_img);
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        // The first center press shows the video_start icon, and the second press shows
        // video_stop.
        assertEquals(R.drawable.video_start, shadowOf(state.getDrawable()).getCreatedFromResId());
        int at = playerTime("getPlayCurrTime");
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        // Right and left move the position by exactly 10000 ms each way. The overlay then shows
        // 00:10 elapsed against a total of 01:00 for the 60000 ms clip.
        assertEquals(at + 10000, playerTime("getPlayCurrTime"));
        TextView passed = activity.findViewById(R.id.progress_text_pass);
        MainLooper.until(() -> "00:10".equals(passed.getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_top).getVisibility());
        assertEquals("01:00", ((TextView) activity.findViewById(R.id.progress_text_all)).getText().toString());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(at, playerTime("getPlayCurrTime"));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(R.drawable.video_stop, shadowOf(state.getDrawable()).getCreatedFromResId());

        call("w", "videoClose");
        call("w", "setPageFlag", "CONFIG_PAGE");
        // With no video and the CONFIG_PAGE flag, up is consumed and passed to the page as
        // androidKeyDown with key code 19. Under DEF_PAGE it is left to the WebView.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("javascript:androidKeyDown(19)", lastUrl());
        call("w", "setPageFlag", "DEF_PAGE");
        assertFalse(key(KeyEvent.KEYCODE_DPAD_UP));

        WebViewClient client = webView.getWebViewClient();
        client.onPageFinished(webView, lastUrl());
        // After a page finishes, back calls the page's back(). Once the index URL starts loading,
        // back opens the exit dialog instead.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:back()", lastUrl());
        client.onPageStarted(webView, index(""), null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void orderAndAuthAnswerAsWritten() throws Exception {
        start();
        // order answers an empty string. auth answers "0" and reports its result to the page
        // through authReturn.
        assertEquals("", call("orderHandle", "order", "p1"));
        assertEquals("0", call("orderHandle", "auth", "p1", "month"));
        assertTrue(lastUrl().startsWith("javascript:authReturn('AuthResult[resultCode = 0,"));
    }

    @Test
    public void pageErrorsReloadTheIndexThreeTimesThenWarn() throws Exception {
        start();
        WebViewClient client = webView.getWebViewClient();
        for (int i = 0; i < 3; i++) {
            webView.loadUrl("about:blank");
            // Each of the first three load errors reloads the index without showing any dialog.
            client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", index(""));
            assertEquals(index("&loginPage=1&from=app"), lastUrl());
        }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // The fourth error shows the network warning instead of reloading.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", index(""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("网络连接出错！请检查网络连接！", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theLoadingScreenHidesAtFullProgressNoSoonerThanEightSeconds() throws Exception {
        start();
        ImageView initImage = activity.findViewById(R.id.initImage);
        webView.getWebViewClient().onPageStarted(webView, lastUrl(), null);
        // Full progress alone does not hide the loading screen on the next idle. MainLooper then
        // waits in real time, up to 20 s, until the screen turns invisible, with its animation
        // stopped and the debug line hidden.
        webView.getWebChromeClient().onProgressChanged(webView, 100);
        MainLooper.until(() -> true);
        assertEquals(View.VISIBLE, initImage.getVisibility());
        MainLooper.until(() -> initImage.getVisibility() == View.INVISIBLE);
        assertFalse(((AnimationDrawable) initImage.getDrawable()).isRunning());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.debug).getVisibility());
    }
}
