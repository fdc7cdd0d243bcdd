/*
 * Tests each public job of GameInterface with the game centre's package installed, against the
 * BillingServers stubs. Before each test, initializeApp runs until it starts the centre. Each test
 * therefore begins with that start intent pending and the progress dialog showing. The centre is
 * played by broadcasts: a registration on the general action, and pay results on actions ending in
 * GAME_ID. These go through send, which also runs the main looper so that receivers have acted
 * before the asserts. Every callback is recorded as a string in calls, which await and last read,
 * while reports reads the collector's received list.
 */
package com.welmerio.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.w.ott.client.openhltz.MainLooper;
import com.welmerio.sdk.billing.api.GameInterface;
import com.welmerio.sdk.billing.api.MonthAuthResult;
import com.welmerio.sdk.billing.log.DeviceConfig;
import com.welmerio.sdk.billing.log.StatsReporter;
import com.welmerio.sdk.billing.net.ServerConnector;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.BillingServers;
import stubs.ContentServer;

/** The SDK's jobs with the game centre installed, as a game calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameInterfaceTest {
    /**
     * Also passed to initializeApp by the other tests in this package; the pay-result actions end
     * with it.
     */
    static final int GAME_ID = 1001;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Callbacks can come from worker threads, so the list must allow adds while await reads its
     * size.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    private Activity game;

    @Before
    public void initialize() throws Exception {
        BillingServers.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo center = new PackageInfo();
        center.packageName = "com.istv.appcenter";
        shadowOf(game.getPackageManager()).installPackage(center);
        GameInterface.initializeApp(game, GAME_ID, "欢乐挑战", "provider", "400", (code, id) -> calls.add("init " + code + " " + id));
        MainLooper.until(() -> shadowOf(game).peekNextStartedActivity() != null);
    }

    private void await(int count) throws InterruptedException {
        MainLooper.until(() -> calls.size() >= count);
    }

    private String last() {
        return calls.get(calls.size() - 1);
    }

    /**
     * The collector stores the path after /logup/, a space, then the body. Matching on the event
     * plus a space keeps one event name from counting reports for a longer name that begins with
     * it.
     */
    private int reports(String event) {
        int count = 0;
        for (String report : BillingServers.received) {
            count += report.startsWith("1/501/" + event + " ") ? 1 : 0;
        }
        return count;
    }

    private void awaitReports(String event, int count) throws InterruptedException {
        // Waits for exactly count reports, not at least count.
        MainLooper.until(() -> reports(event) == count);
    }

    private void send(Intent intent) {
        game.sendBroadcast(intent);
        // Idling the main looper runs the receivers and whatever they post, so callbacks made on
        // the main thread are in calls when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent registration(String appUserId) {
        return new Intent("com.ysten.gamecenter.broadcast").putExtra("appuserid", appUserId).putExtra("ystenid", "ys-7")
                .putExtra("userid", 7L).putExtra("deviceid", "dev-7").putExtra("isAnonymous", false).putExtra("user", "player7");
    }

    /**
     * Every pay result carries times 2 and interval 1, and the polling tests depend on these
     * values; a caller overrides times with a later putExtra.
     */
    private Intent payResult(String action, int result, String sequenceId) {
        return new Intent(action).putExtra("result", result).putExtra("sequenceId", sequenceId).putExtra("extra", "ext")
                .putExtra("times", 2).putExtra("interval", 1);
    }

    @Test
    public void initializeAppStartsTheGameCentreThenCallsBackAfter35Seconds() throws Exception {
        DeviceConfig.appUserId = null; // as after a registration that carried no id
        Intent center = shadowOf(game).getNextStartedActivity();
        assertEquals("com.istv.appcenter.activity.MainActivity", center.getComponent().getClassName());
        assertTrue(center.getBooleanExtra("sdkStart", false));
        assertTrue(center.getBooleanExtra("isGameFirstStart", false));
        assertEquals(GAME_ID, center.getIntExtra("gameId", 0));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Game.ini and the version-named file sit in the app's data directory, the parent of
        // filesDir. They appear asynchronously, hence the waits.
        File ini = new File(game.getFilesDir().getParent(), "res/Game.ini");
        MainLooper.until(ini::exists);
        assertEquals("SENDLOG=1\n", new String(Files.readAllBytes(ini.toPath())));
        File version = new File(game.getFilesDir().getParent(), "V3.2.5.31");
        // The version-named file must end up executable but not writable by others.
        // GameLoggerOffTest creates the same file beforehand.
        MainLooper.until(version::canExecute);
        assertFalse(Files.getPosixFilePermissions(version.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        // The port 8200 answer supplies uid and oprUids, and BIMS_UIC supplies the user centre
        // address.
        assertEquals(BillingServers.OPR_UIDS, DeviceConfig.oprUids);
        assertEquals(BillingServers.httpUrl, DeviceConfig.uicAddress);
        assertEquals(BillingServers.UID, DeviceConfig.uid);

        // Thirty-five seconds of looper time without a registration end the wait: init calls back
        // with code 1 and id 0, and the dialog is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(35, TimeUnit.SECONDS);
        assertEquals("init 1 0", last());
        assertFalse(progress.isShowing());
    }

    /** Lets time pass on the device, its clock 100 ms for each 50 ms of real time, until done or out of seconds. */
    private boolean runUntil(int seconds, BooleanSupplier done) throws InterruptedException {
        // There are seconds*10 rounds of 100 ms, so 3 seconds is 30 rounds of device time. The 50
        // ms sleeps give background threads real time to answer, and the loop stops early once
        // done holds.
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    @Test
    public void initializeAppRetriesUntilTheBoxAndThenTheServiceAnswer() throws Exception {
        // Drops the start intent from setup, so started only turns true for an intent from the
        // call below.
        shadowOf(game).getNextStartedActivity();
        BooleanSupplier started = () -> shadowOf(game).peekNextStartedActivity() != null;
        // First the middleware has no BIMS_GAME_BOOT value, then the key points at an empty folder
        // with no config file. The centre starts only once the real configuration is copied in, so
        // initializeApp must keep retrying through both failures.
        String boot = BillingServers.middleware.remove("BIMS_GAME_BOOT");
        HttpServer service = ContentServer.start(folder.getRoot());
        try {
            GameInterface.initializeApp(game, GAME_ID, "欢乐挑战", "provider", "400", (code, id) -> { });
            assertFalse(runUntil(3, started));
            BillingServers.middleware.put("BIMS_GAME_BOOT", ContentServer.url(service) + "/config");
            assertFalse(runUntil(3, started));
            try (InputStream config = new URL(boot).openStream()) {
                Files.copy(config, new File(folder.getRoot(), "config").toPath());
            }
            // Twenty seconds of device time leave room for the next retry after the copy.
            assertTrue(runUntil(20, started));
        } finally {
            service.stop(0);
            BillingServers.middleware.put("BIMS_GAME_BOOT", boot);
        }
    }

    @Test
    public void registrationCallsBackReportsOnceAndBeatsUntilExit() throws Exception {
        // A registration without appuserid still calls init back at once with code 1 and id 0,
        // closes the dialog and sends one start report and one heartbeat.
        send(registration(null));
        assertEquals("init 1 0", last());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        awaitReports("GameSdkStart", 1);
        awaitReports("GameSdkFreq", 1);

        // With appuserid the callback carries code 0 and the id. A repeated registration calls
        // back again, but the activation report is sent once only, as the counts below check.
        send(registration("app-7"));
        assertEquals("init 0 app-7", last());
        awaitReports("GameSdkActivite", 1);
        send(registration("app-7"));
        assertEquals("init 0 app-7", last());
        // The stub configuration sets GAME_CENTER_HEART_BEAT to 60s, so sixty seconds of looper
        // time bring the second heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        awaitReports("GameSdkFreq", 2);
        assertEquals(1, reports("GameSdkStart"));
        assertEquals(1, reports("GameSdkActivite"));

        GameInterface.doBilling(game, true, "金币", "coin-10", "1", 1, "ext", "sign", (status, index, msg) -> calls.add("pay " + status));
        // A pending order with times 3 and interval 1 is still polling when exit is called.
        send(payResult("com.ysten.gamecenter.broadcast." + GAME_ID, 2, "seq-left").putExtra("times", 3));
        GameInterface.exit();
        awaitReports("GameSdkExit", 1);
        send(registration("app-7"));
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        // 3.5 s of real time outlasts three polls one second apart. The last callback is still
        // status 2, so no timeout arrived, and no heartbeat followed the later registration.
        Thread.sleep(3500);
        assertEquals("pay 2", last());
        assertEquals(2, reports("GameSdkFreq"));
    }

    @Test
    public void doBillingChecksTheFeeAndFollowsTheGameCentresAnswer() throws Exception {
        GameInterface.IPayCallback pay = (status, index, msg) -> calls.add(status + " " + index + " " + msg);
        GameInterface.doBilling(game, true, "金币", "coin-10", "ten", 1, "ext", "sign", pay);
        // A fee that does not parse answers synchronously with status 6, the index, and the extra
        // joined to an error text.
        assertEquals("6 coin-10 ext|参数错误", last());
        // Consumes the centre's start intent from setup, so the next intent read is the payment
        // activity.
        shadowOf(game).getNextStartedActivity();
        GameInterface.doBilling(game, true, "金币", "coin-10", "1.00", 1, "ext", "sign", pay);
        Intent payment = shadowOf(game).getNextStartedActivity();
        assertEquals("com.istv.appcenter.activity.Payment", payment.getComponent().getClassName());
        assertEquals("1.00", payment.getStringExtra("billingFee"));
        assertEquals("coin-10", payment.getStringExtra("billingIndex"));

        String action = "com.ysten.gamecenter.broadcast." + GAME_ID;
        // The collector's list is never cleared by start, so the test takes a baseline and waits
        // for one more report.
        int billed = reports("GameSdkBilling");
        // Result -1 passes through with the sequenceId as message. Result 7 gives a null index and
        // the order-not-created text.
        send(payResult(action, -1, "seq-1"));
        assertEquals("-1 coin-10 ext|seq-1", last());
        send(payResult(action, 7, "seq-1"));
        assertEquals("7 null ext|订单未生成", last());
        // With queryData the answer is taken from it. ORD-000 adds a status 0 callback after the
        // status 2 one and sends one billing report. A queryData without result gives status 3
        // with the query-failure text naming seq-3.
        send(payResult(action, 2, "seq-2").putExtra("queryData", "{\"result\":\"ORD-000\",\"message\":\"ok\"}"));
        assertEquals("2 coin-10 ext|seq-2", calls.get(calls.size() - 2));
        assertEquals("0 coin-10 ext|seq-2", last());
        awaitReports("GameSdkBilling", billed + 1);
        send(payResult(action, 2, "seq-3").putExtra("queryData", "{\"message\":\"busy\"}"));
        assertEquals("3 coin-10 ext|网络连接失败,订单号seq-3无法查询", last());
    }

    @Test
    public void theOrderQueryIsPolledUntilPaidOrOutOfTimes() throws Exception {
        GameInterface.IPayCallback pay = (status, index, msg) -> calls.add(status + " " + index + " " + msg);
        GameInterface.doBilling(game, true, "金币", "coin-10", "1", 1, "ext", "sign", pay);
        String action = "com.ysten.gamecenter.broadcast." + GAME_ID;
        // Without queryData the SDK polls /query, which answers unpaid for seq-unpaid. Once the
        // polls run out, status 1 with the timeout text follows.
        send(payResult(action, 2, "seq-unpaid"));
        assertEquals("2 coin-10 ext|seq-unpaid", last());
        await(2);
        assertEquals("1 coin-10 ext|支付超时seq-unpaid", last());

        // Once seq-paid is marked paid, polling ends with status 0. The 2.5 s sleep checks that no
        // further callback follows it.
        BillingServers.markPaid("seq-paid");
        send(payResult(action, 2, "seq-paid"));
        await(4);
        assertEquals("0 coin-10 ext|seq-paid", last());
        Thread.sleep(2500);
        assertEquals(4, calls.size());

        ServerConnector.orderQueryUrl = "http://127.0.0.1:1/query";
        send(payResult(action, 2, "seq-lost").putExtra("times", 1));
        await(7);
        assertEquals("3 coin-10 ext|网络连接失败,订单号seq-lost无法查询", calls.get(5));
        assertEquals("1 coin-10 ext|支付超时seq-lost", last());
    }

    @Test
    public void doMonthBillingFollowsTheMonthlyAnswer() throws Exception {
        // Monthly results use an action ending in month.GAME_ID. With -1 the sequenceId becomes
        // the key. With 7 the key is empty and the message starts with doMonthBilling's own extra.
        // With 2 the order is polled, and once paid a status 0 follows with the success text.
        GameInterface.IMonthPayback pay = (code, key, msg) -> calls.add(code + " " + key + " " + msg);
        shadowOf(game).getNextStartedActivity();
        GameInterface.doMonthBilling(game, "month-ext", pay);
        assertTrue(shadowOf(game).getNextStartedActivity().getBooleanExtra("fromMonthBilling", false));
        String action = "com.ysten.gamecenter.broadcast.month." + GAME_ID;
        send(payResult(action, -1, "m-1"));
        assertEquals("-1 m-1 ext|m-1", last());
        send(payResult(action, 7, "m-1"));
        assertEquals("7  month-ext|订单未生成", last());
        BillingServers.markPaid("m-2");
        send(payResult(action, 2, "m-2"));
        await(4);
        assertEquals("2 m-2 ext|m-2", calls.get(2));
        assertEquals("0 m-2 ext|m-2支付成功", last());
    }

    @Test
    public void monthAuthAsksTheInquiryWithADeviceAndANetwork() throws Exception {
        GameInterface.IAuthCallback auth = (code, message) -> calls.add(code + " " + message);
        // An empty deviceId is rejected synchronously with -1, since last() is read without
        // waiting.
        DeviceConfig.deviceId = "";
        GameInterface.monthAuth(game, auth);
        assertEquals("-1 初始化错误", last());

        DeviceConfig.deviceId = "dev-7";
        ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network monthAuth answers 1 asynchronously. The saved NetworkInfo is
        // restored so the later calls reach /inquiry.
        shadowOf(network).setActiveNetworkInfo(null);
        GameInterface.monthAuth(game, auth);
        await(2);
        assertEquals("1 网络未连接", last());

        shadowOf(network).setActiveNetworkInfo(connected);
        GameInterface.monthAuth(game, auth);
        await(3);
        // The inquiry's returncode and description become the code and message. monthBought is
        // reset because the stub's flag is static and shared.
        assertEquals("400 鉴权失败，用户未购买", last());
        BillingServers.monthBought = true;
        GameInterface.monthAuth(game, auth);
        await(4);
        assertEquals("0 鉴权成功，用户已购买", last());
        BillingServers.monthBought = false;

        // /query answers JSON without a returncode, which gives 3; port 1 below fails the request
        // and gives 2.
        ServerConnector.inquiryUrl = BillingServers.httpUrl + "/query";
        GameInterface.monthAuth(game, auth);
        await(5);
        assertEquals("3 服务器返回数据错误", last());
        ServerConnector.inquiryUrl = "http://127.0.0.1:1/inquiry";
        GameInterface.monthAuth(game, auth);
        await(6);
        assertEquals("2 Http请求出现异常", last());
    }

    @Test
    public void reportsGoToTheCollectorOnlyForEventsItKnows() throws Exception {
        GameInterface.doCost(25);
        awaitReports("GameSdkCost", 1);
        // doCost's amount appears in the report body as the cost parameter.
        assertTrue(BillingServers.received.get(BillingServers.received.size() - 1).contains("&cost=25&"));
        // reportMonth still logs under its tag, but within half a second nothing reaches the
        // collector for GameSdkMonth.
        StatsReporter.getInstance().reportMonth(GAME_ID, true);
        assertEquals(1, ShadowLog.getLogsForTag("GameSdkMonth").size());
        Thread.sleep(500);
        assertEquals(0, reports("GameSdkMonth"));
        // The progress dialog from setup stays showing until finishAllDialog hides it.
        GameInterface.finishAllDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theUserCentresNameBecomesTheChannel() throws Exception {
        // fetchPhone asks the user centre's findUsers for DeviceConfig.uid and stores the returned
        // userName in DeviceConfig.phone; userNameFetchTask does the same. An unknown uid gets an
        // empty data list and so an empty string. uid is restored before the asserts, so a failure
        // does not leave the bad value for later tests.
        DeviceConfig.phone = "";
        assertEquals("13800138000", GameInterface.fetchPhone());
        assertEquals("13800138000", DeviceConfig.phone);
        DeviceConfig.phone = "";
        GameInterface.userNameFetchTask.run();
        assertEquals("13800138000", DeviceConfig.phone);
        DeviceConfig.uid = "unknown-box";
        String unknown = GameInterface.fetchPhone();
        DeviceConfig.uid = BillingServers.UID;
        assertEquals("", unknown);
        assertEquals("鉴权失败，用户未购买", MonthAuthResult.getResultMessage(400));
        // A code with no known message, such as 401, gives an empty string.
        assertEquals("", MonthAuthResult.getResultMessage(401));
    }
}
