/*
 * Connects a game to an external game-hall app that handles registration and payment, and reports
 * the game's usage statistics. initializeApp must run first: it fills the static fields, starts a
 * background HandlerThread, registers payResultReceiver, shows a progress dialog and arms a
 * 35-second timeout. On the worker thread, downloadStatusTask and configFetchTask retry through
 * messageHandler until the configuration loads; messageHandler then launches the hall, or
 * downloads its package, checks the MD5 and installs it. Payment calls open the hall's payment
 * activity, and the results come back as broadcasts. A "waiting" result is either parsed at once
 * or polled by a thread that sends one query per interval to a task executor.
 */
package com.welmerio.sdk.billing.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmerio.sdk.billing.download.ApkInstaller;
import com.welmerio.sdk.billing.download.FileHasher;
import com.welmerio.sdk.billing.download.HttpDownloader;
import com.welmerio.sdk.billing.download.HttpsDownloader;
import com.welmerio.sdk.billing.download.ProgressListener;
import com.welmerio.sdk.billing.log.AppCheck;
import com.welmerio.sdk.billing.log.AssetCopier;
import com.welmerio.sdk.billing.log.DeviceConfig;
import com.welmerio.sdk.billing.log.Keep;
import com.welmerio.sdk.billing.log.ResourceUtils;
import com.welmerio.sdk.billing.log.StatsReporter;
import com.welmerio.sdk.billing.log.TaskExecutor;
import com.welmerio.sdk.billing.net.DeviceInfo;
import com.welmerio.sdk.billing.net.ResponseParser;
import com.welmerio.sdk.billing.net.ServerConnector;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对外接口类
 */
@Keep
public class GameInterface {
	/**
	 * Appended to the item and monthly broadcast actions and passed to every stats report; it
	 * stays 0 until initializeApp sets it.
	 */
	private static int gameId = 0;//游戏Id
	private static String gameName = "";// 游戏名
	private static String provider = "";
	private static String serviceTel = "";
	private static String monthUserId = "";// 包月用户Id，暂为空。。。
	/**
	 * Holds the "isFirstStart" and "isActivate" flags. It is null until initializeApp runs, and
	 * the receiver reads it on every registration broadcast.
	 */
	private static SharedPreferences prefs = null;// 保存首次启动及激活标识
	/**
	 * Bound to the looper of a HandlerThread created in initializeApp. A repeat initialization
	 * quits the previous looper, and exit quits the current one, so any runnables still queued
	 * there are dropped.
	 */
	private static Handler workHandler;// 后台线程，检查地址、获取配置及用户信息
	//下载游戏大厅使用的下载器
	private static HttpsDownloader httpsLoader = null;
	/**
	 * Created on the first plain-http download and reused afterwards, so a later call with another
	 * url keeps the first loader.
	 */
	private static HttpDownloader httpLoader = null;
	/**
	 * Full path of the downloaded package: the updateCache directory plus the last path segment of
	 * the url. The MD5 check, the delete and the installer all use it.
	 */
	private static String downloadPath;//下载文件路径
	/**
	 * Total package size reported by the downloader. It is the maximum of the progress bar and the
	 * divisor of the percentage, so completion is detected when a progress value equals it.
	 */
	private static int downloadTotal;//下载文件总长度
	//下面是进度条可视化对象，在组件中再初始化
	private static Activity activity = null;
	private static Context appContext = null;
	private static RelativeLayout rootLayout;
	private static ProgressBar progressBar;
	private static TextView progressText;
	/**
	 * The percentage text is built as prefix + percent + "%" + suffix in message 105.
	 */
	private static String progressPrefix = "下载游戏大厅，已完成：";
	private static String progressSuffix = "，完成后请重启游戏";
	//下面是回调类型
	private static IPayCallback payCallback;
	private static IMonthPayback monthPayCallback;
	private static IAppUidCallback appUidCallback;
	//以下是支付时保存的数据
	private static HashMap<String, String> phoneByOrder = new HashMap<String, String>();// 按验证码保存用户手机号
	private static String extStr;
	private static String monthExtStr;
	/**
	 * Holds only the value from the most recent doBilling call, and every later item-payment
	 * callback reports that value.
	 */
	private static String billingIndex;
	/**
	 * Created in initializeApp. It starts non-cancelable and becomes cancelable only after a
	 * download completes.
	 */
	private static Dialog progressDialog;// 进度条
	//以下变量用来判断是否第一次启动，启动游戏大厅时传入游戏id和是否第一次启动信息
	private static boolean isFirstStart = true;// 游戏是否第一次启动
	private static boolean isAnonymous = false;// 消息中isAnonymous
	private static String userName = "";// 消息中user
	/**
	 * Makes sure reportStart is sent at most once per process, even when several registration
	 * broadcasts arrive.
	 */
	private static boolean reportSent = false;// 上报标识
	/**
	 * Keyed by sequenceId: true while the order is unconfirmed. A successful query sets it to
	 * false, which ends that order's polling loop and suppresses its timeout callback.
	 */
	private static Map<String, Boolean> orderPending = Collections.synchronizedMap(new HashMap<String, Boolean>());// 验证码对应的轮询线程是否执行标识
	/**
	 * 在主线程中处理异步消息
	 */
	@SuppressLint("HandlerLeak")
	private static Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 105: {//下载进度
					// Number of bytes downloaded so far, as reported by the downloader's listener.
					int s = msg.getData().getInt("size");
					// Any positive progress cancels the 35-second timeout, so a long download does
					// not trigger the timeout's uid callback in the middle.
					if (s > 0 && messageHandler.hasMessages(101)) {//接收到了下载结果直接强制取消超时任务
						messageHandler.removeMessages(101);
					}
					progressBar.setProgress(s);
					// The long multiply avoids int overflow: for s = 2,500,000 and total =
					// 10,000,000, 250,000,000 / 10,000,000 gives 25. An int product would overflow
					// once s exceeds about 21 MB. The total must be non-zero here.
					long size = s * 100L / downloadTotal;
					progressText.setText(progressPrefix + size + "%" + progressSuffix);
					//比较大厅的md5值与服务器返回的是否一致
					if (s == progressBar.getMax()) {//下载完成
						// The file is accepted only when the server supplied an MD5 and it matches
						// the file's hash, ignoring case. An empty server MD5 is treated as a
						// failed check.
						if (TextUtils.isEmpty(ServerConnector.gameCenterMd5)
								|| !(ServerConnector.gameCenterMd5).equalsIgnoreCase(FileHasher.computeMd5(downloadPath))) {
							Log.i("GameInterface", "file md5:" + FileHasher.computeMd5(downloadPath));
							progressText.setText("游戏大厅下载安装出错，请返回重试");
							try {
								// Deleting the file keeps a corrupt package from staying in
								// updateCache; that directory is also emptied the next time the
								// installed hall is launched.
								new File(downloadPath).delete();//校验失败后直接删除该文件
							} catch (Exception w) {
							}
						} else {
							progressText.setText("游戏大厅已下载完成，请安装后重启游戏");
							// The installer is started first, and then the dialog, the activity
							// and the whole process are ended, so the game must be restarted after
							// installation.
							ApkInstaller.install(activity, downloadPath);
							//开始安装后结束当前进程
							try {
								finishAllDialog();
								activity.finish();
								android.os.Process.killProcess(android.os.Process.myPid());
							} catch (Exception e) {
								Log.e("GameInterface", "file md5:" + FileHasher.computeMd5(downloadPath));
								e.printStackTrace();
							}
						}
						// Reached on both branches. It is the only place the dialog becomes
						// cancelable, and cancelling it kills the process.
						progressDialog.setCancelable(true);
						progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								try {
									finishAllDialog();
									activity.finish();
									android.os.Process.killProcess(android.os.Process.myPid());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
					break;
				}
				case -1: {//下载出错
					// The dialog stays non-cancelable, and nothing is rescheduled after this
					// error.
					progressText.setText("游戏大厅下载安装出错，请返回重试");
					break;
				}
				case 100://启动游戏大厅或下载大厅安装包
				{
					startAppCenterOrDownload();
					break;
				}
				case 101://超时，直接回调结果
				{
					// Fires 35 s after initializeApp unless progress or the registration broadcast
					// removed it. It stops the address/config retry loop and reports the uid known
					// so far: code 1 with "0" when it is empty or "0", otherwise code 0 with the
					// id.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// Each task reschedules itself or the other through messages, so both must be
					// removed to break the loop.
					workHandler.removeCallbacks(downloadStatusTask);//取消地址检查任务
					workHandler.removeCallbacks(configFetchTask);//取消请求配置文件任务
					if (TextUtils.isEmpty(DeviceConfig.appUserId) || "0".equals(DeviceConfig.appUserId)) {
						appUidCallback.onResult(1, "0");
					} else {
						appUidCallback.onResult(0, DeviceConfig.appUserId);
					}
					break;
				}
				case 102: //延时重新获取配置
				{
					// Removing first keeps at most one config fetch pending, even if failures
					// arrive faster than the delay.
					workHandler.removeCallbacks(configFetchTask);
					workHandler.postDelayed(configFetchTask, 1000);
					break;
				}
				case 103: {//获取配置
					workHandler.post(configFetchTask);
					break;
				}
				case 104: {//稍后重新检查
					// Same de-duplication for the address check, retried every 2 s.
					workHandler.removeCallbacks(downloadStatusTask);
					workHandler.postDelayed(downloadStatusTask, 2000);
					break;
				}

			}
		}

	};

	/**
	 * 检查服务地址，成功后获取配置，否则稍后重试
	 */
	static Runnable downloadStatusTask = new Runnable() {
		@Override
		public void run() {
			// Runs on the worker thread. Success goes on to the config fetch (103); failure
			// retries in 2 s (104). The loop ends only on success, on the timeout, or when the
			// looper quits.
			if (ServerConnector.getInstance().initBootAddress()) {
				messageHandler.sendEmptyMessage(103);
			} else {
				messageHandler.sendEmptyMessage(104);
			}

		}
	};

	/**
	 * 获取服务器上的配置文件
	 */
	static Runnable configFetchTask = new Runnable() {
		@Override
		public void run() {
			String allJson = null;
			// https base URLs use a typed request and http ones a direct fetch.
			if (!TextUtils.isEmpty(ServerConnector.baseUrl)) {//https获取
				if (ServerConnector.baseUrl.startsWith("https:")) {
					allJson = ServerConnector.getInstance().requestByType("DSDK");
				} else {//http获取
					allJson = ServerConnector.getInstance().fetchUrl(ServerConnector.baseUrl);
				}
			} else {
				// With no base URL, the address check is rescheduled in 2 s; allJson stays null,
				// so the 102 retry below is also sent and both tasks run again.
				workHandler.postDelayed(downloadStatusTask, 2000);
			}
			Log.i("GameInterface", "run: allJson==" + allJson);
			// Empty, "ERROR" and "UNCONNECT" all count as failure and retry after 1 s through
			// message 102.
			if (TextUtils.isEmpty(allJson) || "ERROR".equals(allJson) || "UNCONNECT".equals(allJson)) {
				messageHandler.sendEmptyMessage(102);
				Log.i("GameInterface", "getAllThread error");
			} else {
				// The fields logged below are read after parsing. The order-query URL, the package
				// URL, its MD5 and the heartbeat period that later code uses come from here.
				ResponseParser.parseAddressConfig(allJson);//解析配置文件
				Log.i("GameInterface", "query:" + ServerConnector.orderQueryUrl);
				Log.i("GameInterface", "clientversion:" + ServerConnector.gameCenterVersion);
				Log.i("GameInterface", "clientdownload:" + ServerConnector.gameCenterUrl);
				Log.i("GameInterface", "clientfreq:" + ServerConnector.heartBeatSeconds);
				Log.i("GameInterface", "clientMd5:" + ServerConnector.gameCenterMd5);
				// Message 100 hands control to the main thread, which launches the hall or
				// downloads it.
				messageHandler.sendEmptyMessage(100);
			}

		}
	};
	/**
	 * 获取userName
	 */
	public static Runnable userNameFetchTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Only the first element of the "data" array is read. A missing array or an empty
				// response leaves DeviceConfig.phone unchanged, because every exception is caught
				// below.
				String results = ServerConnector.getInstance().findUsers();
				if (!TextUtils.isEmpty(results)) {
					JSONObject top = new JSONObject(results);
					JSONArray array = top.optJSONArray("data");
					JSONObject obj = array.getJSONObject(0);
					String result = obj.optString("userName");
					if (!TextUtils.isEmpty(result)) {
						DeviceConfig.phone = result;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 游戏大厅发送的广播，接收应用注册信息及支付结果
	 */
	private static BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("GameInterface", "onReceive action");
			// The action selects the branch: registration, item payment (suffix gameId), monthly
			// payment (".month." + gameId) or a package install.
			if (intent.getAction().equals("com.ysten.gamecenter.broadcast")) {// 发送过来的注册消息
				// A missing extra counts as anonymous, and anonymous users always report an empty
				// user name.
				isAnonymous = intent.getBooleanExtra("isAnonymous", true);// 用于区分是否为匿名
				Log.i("GameInterface", "isAnonymous:" + isAnonymous);
				if (!isAnonymous) {// 非匿名时获取用户名
					userName = intent.getStringExtra("user");
				} else {
					userName = "";// 如果是匿名，其值为""
				}
				Log.i("GameInterface", "msg:" + intent.getStringExtra("message"));
				DeviceConfig.appUserId = intent.getStringExtra("appuserid");// AppId从注册消息中获取
				DeviceConfig.ystenId = intent.getStringExtra("ystenid");
				DeviceConfig.userId = intent.getLongExtra("userid", 0);
				DeviceConfig.deviceId = intent.getStringExtra("deviceid");
				Log.d("GameInterface",
						DeviceConfig.appUserId + "," + DeviceConfig.ystenId + "," + DeviceConfig.userId + "," + DeviceConfig.deviceId);
				// reportStart carries gameId, the anonymity flag and the user name taken from this
				// broadcast.
				if (!reportSent) {
					// 上报游戏启动消息
					StatsReporter.getInstance().reportStart(gameId, isAnonymous, userName);
					// 上报一次后不再上报
					reportSent = true;
				}
				// The first registration with a non-empty appUserId reports activation and stores
				// isActivate = true. An empty id returns code 1 with "0" and leaves the flag
				// false. Once activated, later broadcasts always return code 0 with the current
				// id.
				boolean isActivate = prefs.getBoolean("isActivate", false);
				messageHandler.removeMessages(101);//取消超时任务
				if (!isActivate) {
					if (TextUtils.isEmpty(DeviceConfig.appUserId)) {
						appUidCallback.onResult(1, "0");
						SharedPreferences.Editor editor = prefs.edit();// 获取编辑器
						editor.putBoolean("isActivate", false);
						editor.commit();// 提交编辑器编辑的内容
					} else {
						StatsReporter.getInstance().reportActivity(gameId);
						appUidCallback.onResult(0, DeviceConfig.appUserId);
						SharedPreferences.Editor editor = prefs.edit();// 获取编辑器
						editor.putBoolean("isActivate", true);
						editor.commit();// 提交编辑器编辑的内容
					}
				} else {
					appUidCallback.onResult(0, DeviceConfig.appUserId);//已激活，不再上报激活
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// reportStarted becomes true only after reportTask's first run, which then repeats
				// itself on messageHandler.
				if (!reportStarted) {//开启循环统计
					new Thread(reportTask).start();
				}
			} else if (intent.getAction().equals("com.ysten.gamecenter.broadcast." + gameId)) {// 道具扣费接收的消息
				// A missing result counts as -1. Results other than -1, 2 and 7 produce no
				// callback.
				int result = intent.getIntExtra("result", -1);
				Log.i("GameInterface", "receiver props pay result:" + result);
				switch (result) {
					case -1: {// 失败
						String ext = intent.getStringExtra("extra");
						String sequenceId = intent.getStringExtra("sequenceId");// 记录验证码，查询上报使用
						// The message is formatted as "extra|sequenceId", so callers can split on
						// the first '|'.
						payCallback.onResult(-1, billingIndex, ext + "|" + sequenceId);
						break;
					}
					case 2: {// 等待
						String ext = intent.getStringExtra("extra");
						String sequenceId = intent.getStringExtra("sequenceId");// 记录验证码，查询上报使用
						final String queryData = intent.getStringExtra("queryData");// 计费结果查询数据
						// With the defaults of 30 attempts every 120 s, polling lasts up to 3,600
						// s (one hour) before the timeout callback.
						int times = intent.getIntExtra("times", 30);// 计费结果最大查询次数
						int interval = intent.getIntExtra("interval", 120);// 计费结果查询间隔，单位秒
						String phone = intent.getStringExtra("telephoneNum");
						payCallback.onResult(2, billingIndex, ext + "|" + sequenceId);
						// The phone is stored before polling starts, so a successful query can
						// read it.
						phoneByOrder.put(sequenceId, phone);
						Log.i("GameInterface", "sequenceId:" + sequenceId + " extra: " + ext);
						Log.i("GameInterface", "times:" + times + " interval: " + interval);
						Log.i("GameInterface", "queryData:" + queryData);
						// Without queryData the client polls the server. Otherwise the hall's data
						// is parsed once: an empty result gives 3, "ORD-000" or "0" gives 0, and
						// any other result produces no callback after the 2 already sent.
						if (TextUtils.isEmpty(queryData)) {//用客户端进行轮询
							startOrderQuery(sequenceId, times, interval, ext);
						} else {//直接解析游戏大厅返回的结果
							Map<String, Object> ret = ResponseParser.parseResponse(queryData, true);
							if (ret != null) {
								final String result_str = (String) ret.get("result");
								if (TextUtils.isEmpty(result_str)) {//请求异常
									payCallback.onResult(3, billingIndex, ext + "|网络连接失败,订单号" + sequenceId + "无法查询");
								} else if (result_str.equals("ORD-000") || result_str.equals("0")) {//成功
									payCallback.onResult(0, billingIndex, ext + "|" + sequenceId);
									//匿名时上报的user置空
									if (isAnonymous) {
										userName = "";
									}
									StatsReporter.getInstance().reportBilling(gameId, billingIndex, isAnonymous, userName);
								}
							}
						}
						break;
					}
					case 7: {
						// Uses the extStr saved by doBilling, because a broadcast for an order
						// that was never created carries no extra.
						payCallback.onResult(7, null, extStr + "|订单未生成");
						break;
					}
				}
			} else if (intent.getAction().equals("com.ysten.gamecenter.broadcast.month." + gameId)) {// 包月扣费接收的消息
				int result = intent.getIntExtra("result", -1);
				Log.i("GameInterface", "receiver month pay result :" + result);
				switch (result) {
					case -1: {// 失败
						String ext = intent.getStringExtra("extra");
						String sequenceId = intent.getStringExtra("sequenceId");// 记录验证码，查询上报使用
						// The month callbacks pass sequenceId as orderKey, not a billing index.
						monthPayCallback.onResult(-1, sequenceId, ext + "|" + sequenceId);
						break;
					}
					case 2: {// 等待
						String ext = intent.getStringExtra("extra");
						String sequenceId = intent.getStringExtra("sequenceId");// 记录流水号，查询上报使用；此种情况，按验证码对应
						final String queryData = intent.getStringExtra("queryData");// 计费结果查询数据
						int times = intent.getIntExtra("times", 30);// 计费结果最大查询次数
						int interval = intent.getIntExtra("interval", 120);// 计费结果查询间隔，单位秒
						monthPayCallback.onResult(2, sequenceId, ext + "|" + sequenceId);
						Log.i("GameInterface", "sequenceId:" + sequenceId + " extra: " + ext);
						Log.i("GameInterface", "times:" + times + " interval: " + interval);
						Log.i("GameInterface", "queryData:" + queryData);
						if (TextUtils.isEmpty(queryData)) {//用客户端进行轮询
							startMonthOrderQuery(sequenceId, times, interval, ext);
						} else {//直接解析游戏大厅返回的结果
							Map<String, Object> ret = ResponseParser.parseResponse(queryData, true);
							if (ret != null) {
								final String result_str = (String) ret.get("result");
								if (TextUtils.isEmpty(result_str)) {//请求异常
									monthPayCallback.onResult(3, sequenceId, ext + "|网络连接失败,订单号" + sequenceId + "无法查询");
								} else if (result_str.equals("ORD-000") || result_str.equals("0")) {//成功
									monthPayCallback.onResult(0, sequenceId, ext + "|" + sequenceId + "支付成功");
									//匿名时上报的user置空
									if (isAnonymous) {
										userName = "";
										StatsReporter.getInstance().reportBilling(gameId, monthUserId, isAnonymous, userName);
									}
								}
							}
						}
						break;
					}
					case 7: {
						// Uses monthExtStr from doMonthBilling and an empty order key, because no
						// order number exists.
						monthPayCallback.onResult(7, "", monthExtStr + "|订单未生成");// 订单号生成失败
						break;
					}
				}
			} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {//检测大厅安装成功后，自动启动
				String pack = intent.getDataString();
				// getDataString has the form "package:<name>", so only an exact match for the
				// hall's client package launches it.
				if ("package:com.ysten.gamecenterclient".equals(pack)) {
					Intent i = new Intent();
					i.setComponent(new ComponentName("com.istv.appcenter", "com.istv.appcenter.activity.MainActivity"));
					i.putExtra("isGameFirstStart", isFirstStart);// 第一次启动标识
					i.putExtra("gameId", gameId);// 游戏id
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The commit runs off the main thread because commit writes
							// synchronously.
							SharedPreferences.Editor editor = prefs.edit();// 获取编辑器
							editor.putBoolean("isFirstStart", false);
							editor.commit();// 提交编辑器编辑的内容
						}
					}).start();
					// NEW_TASK is needed because the activity is started from the application
					// context, not from an Activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					appContext.startActivity(i);
				}
			}
		}

	};

	/**
	 * 启动游戏大厅，未安装时下载安装包
	 */
	private static void startAppCenterOrDownload() {
		// If the hall is installed, leftover download files are deleted in the background and the
		// hall is launched with sdkStart = true; otherwise its package is downloaded from the
		// configured URL.
		if (AppCheck.isAppInstalled(activity, "com.istv.appcenter")) {//启动游戏大厅
			new Thread(new Runnable() {
				@Override
				public void run() {
					String downloadPath = activity.getFilesDir().getAbsolutePath() + "/updateCache";
					File targetFile = new File(downloadPath);
					if (targetFile.exists() && targetFile.isDirectory()) {
						// listFiles returns null if the directory cannot be read, which is why it
						// is checked here.
						File[] tempfiles = targetFile.listFiles();
						if (tempfiles != null && tempfiles.length > 0) {
							for (int i = 0; i < tempfiles.length; i++) {
								tempfiles[i].delete();
							}
						}
					}
				}
			}).start();
			Log.i("GameInterface", "running:" + AppCheck.isProcessRunning(activity, "com.istv.appcenter"));
			Intent i = new Intent();
			i.setComponent(new ComponentName("com.istv.appcenter", "com.istv.appcenter.activity.MainActivity"));
			i.putExtra("sdkStart", true);
			i.putExtra("isGameFirstStart", isFirstStart);// 第一次启动标识
			i.putExtra("gameId", gameId);// 游戏id
			new Thread(new Runnable() {
				@Override
				public void run() {
					SharedPreferences.Editor editor = prefs.edit();// 获取编辑器
					editor.putBoolean("isFirstStart", false);
					editor.commit();// 提交编辑器编辑的内容
				}
			}).start();
			activity.startActivity(i);
		} else {//下载游戏大厅
			String downloadPath = activity.getFilesDir().getAbsolutePath() + "/updateCache";
			String url = ServerConnector.gameCenterUrl;
			// For a url ending in "/pkg/hall.apk", lastIndexOf('/') keeps "/hall.apk", giving
			// ".../files/updateCache/hall.apk".
			GameInterface.downloadPath = downloadPath + url.substring(url.lastIndexOf('/'));
			// The downloader receives the directory; the file path is kept separately for the MD5
			// check and the install.
			downloadApk(url, downloadPath);
		}
	}

	/**
	 * 初始化一些数据，检查游戏大厅是否安装。若未安装下载安装；若已安装启动
	 *
	 * @param activity
	 * @param gameId
	 * @param gameName
	 * @param provider
	 * @param serviceTel
	 * @param appUidCallback
	 */
	@Keep
	public static void initializeApp(final Activity activity, int gameId, final String gameName, final String provider, final String serviceTel,
			final IAppUidCallback appUidCallback) {
		Log.i("GameInterface", "sdk versions:V3.2.5.31");
		GameInterface.activity = activity;
		GameInterface.appContext = activity.getApplicationContext();
		DeviceConfig.appContext = appContext;
		ServerConnector.getInstance();
		GameInterface.gameId = gameId;
		GameInterface.gameName = gameName;
		GameInterface.provider = provider;
		GameInterface.serviceTel = serviceTel;
		GameInterface.appUidCallback = appUidCallback;
		//开启后台线程执行异步操作
		if (workHandler != null) {// 结束上次初始化的后台线程
			workHandler.getLooper().quit();
		}
		HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
		handlerThread.start();
		workHandler = new Handler(handlerThread.getLooper());
		// Both helpers start their own threads and do not wait, so device fields and the config
		// copy may still be unset when the tasks below run.
		createVersionFile();//拷贝assets配置文件

		//设备信息加载
		loadDeviceInfo();

		// The actions are built from the gameId set above and must match the strings the receiver
		// compares.
		IntentFilter intentFilter = new IntentFilter();
		// 注册
		intentFilter.addAction("com.ysten.gamecenter.broadcast");
		// 游戏道具
		intentFilter.addAction("com.ysten.gamecenter.broadcast." + GameInterface.gameId);
		// 包月
		intentFilter.addAction("com.ysten.gamecenter.broadcast.month." + GameInterface.gameId);
		// 游戏退出
		intentFilter.addAction("com.ysten.gamecenter.broadcast.exit." + GameInterface.gameId);
		// Registered on the application context; exit unregisters it from the same context.
		appContext.registerReceiver(payResultReceiver, intentFilter);
		// prefs is assigned after registration. A receiver registered without a handler runs on
		// the main thread, so when initializeApp itself runs there, no broadcast can arrive before
		// this line.
		prefs = GameInterface.activity.getSharedPreferences("ystenSp", activity.MODE_PRIVATE);// 构建对象
		isFirstStart = prefs.getBoolean("isFirstStart", true);
		//异步获取服务器上配置文件数据
		workHandler.post(downloadStatusTask);
		// Queued behind downloadStatusTask on the same looper, so these two requests run after the
		// first address check.
		if (TextUtils.isEmpty(DeviceConfig.uicAddress)) {
			workHandler.post(new Runnable() {
				@Override
				public void run() {
					ServerConnector.getInstance().fetchUic();
					ServerConnector.getInstance().fetchTogether();
				}
			});
		}
		//初始化进度条控件
		progressDialog = new Dialog(activity, ResourceUtils.getIdentifier(activity, "style", "Transparent"));
		buildProgressView();
		progressDialog.setContentView(rootLayout);
		progressDialog.show();
		progressDialog.setCancelable(false);
		// 35,000 ms; progress message 105 or the registration broadcast removes it first.
		messageHandler.sendEmptyMessageDelayed(101, 35000);//超时任务

	}

	/**
	 * 首次运行当前版本时拷贝配置文件
	 */
	private static void createVersionFile() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				Looper.prepare();
				// The marker file sits in the app's data directory (the parent of files) and is
				// named after the SDK version. It makes the asset copy happen once per SDK
				// version; if the copy fails, no marker is written, so the next start tries again.
				File versionFile = new File(activity.getFilesDir().getParent() + File.separator + "V3.2.5.31");
				if (versionFile != null && !versionFile.exists()) {//文件不存在时，拷贝，拷贝成功后，创建文件
					boolean s = AssetCopier.copyAsset("GameCfg.ini", "Game.ini");// 拷贝assets/GameCfg.ini为Game.ini
					if (s) {// 拷贝成功后，创建版本标记文件
						try {
							versionFile.createNewFile();
							AssetCopier.makeExecutable(versionFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				Looper.myLooper().quit();
			}
		}.start();
	}

	/**
	 * 进度条
	 */
	@SuppressLint("ResourceType")
	private static void buildProgressView() {
		// Builds a RelativeLayout with a 106×106 px spinner at the center, an image layered over
		// it, and the status text under the spinner.
		rootLayout = new RelativeLayout(activity);
		LinearLayout.LayoutParams rootParam = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);

		rootLayout.setBackgroundResource(ResourceUtils.getIdentifier(activity, "drawable", "ysten_pay_background"));
		rootLayout.setLayoutParams(rootParam);
		int resourceIdOuter = ResourceUtils.getIdentifier(activity, "drawable", "ysten_progress");

		// 设置旋转的轮子
		progressBar = new ProgressBar(activity);
		progressBar.setIndeterminateDrawable(activity.getResources().getDrawable(resourceIdOuter));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(106, 106);
		// Id 1 is the anchor that progressParam's BELOW rule points to, so the text goes under the
		// spinner.
		progressBar.setId(1);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		ImageView imgInner = new ImageView(activity);
		imgInner.setImageResource(ResourceUtils.getIdentifier(activity, "drawable", "ysten_loading_in"));// 设置里面的图片
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		rootLayout.addView(progressBar, params);
		rootLayout.addView(imgInner, params2);

		RelativeLayout.LayoutParams progressParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		progressParam.addRule(RelativeLayout.BELOW, 1);
		progressText = new TextView(activity);
		rootLayout.addView(progressText, progressParam);
	}

	/**
	 * 下载游戏大厅
	 *
	 * @param url
	 * @param downloadPath
	 */
	private static void downloadApk(final String url, final String downloadPath) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (url.startsWith("http://")) {// 开启线程启动下载
			new Thread(new Runnable() {
				public void run() {
					try {
						if (null == httpLoader) {// 赋予httpLoader实例
							Log.i("GameInterface", "download loader is null continue");
							httpLoader = new HttpDownloader(activity, url, new File(downloadPath), 3);
						}
						// The size is fetched on this thread before the listener is set; progress
						// values are then compared against it on the main thread.
						downloadTotal = httpLoader.getTotalSize();
						progressBar.setMax(downloadTotal);// 设置进度条
						Log.i("GameInterface", "download set maxprogress");
						// Every reported size is posted as message 105, so the text, the MD5 check
						// and the install all run on messageHandler's thread.
						httpLoader.setProgressListener(new ProgressListener() {
							@Override
							public void onProgress(int l) {// 返回已下载文件大小
								Log.i("GameInterface", "download size:" + l);
								Message s = new Message();
								s.what = 105;
								s.getData().putInt("size", l);
								messageHandler.sendMessage(s);
							}
						});
					} catch (Exception e) {// 输出错误信息并发送错误代码
						Log.i("GameInterface", "download error");
						e.printStackTrace();
						// Any failure in setting up the loader shows the error text through
						// message -1.
						messageHandler.obtainMessage(-1).sendToTarget();
					}
				}

			}).start();

		} else if (url.startsWith("https://")) {
			new Thread(new Runnable() {
				public void run() {
					try {
						if (null == httpsLoader) {// 赋予httpsLoader实例
							Log.i("GameInterface", "download loader is null continue");
							httpsLoader = new HttpsDownloader(activity, url, new File(downloadPath), 3);
						}
						// Same sequence as the http branch, using the https loader.
						downloadTotal = httpsLoader.getTotalSize();
						progressBar.setMax(downloadTotal);// 设置进度条
						Log.i("GameInterface", "download set maxprogress");
						httpsLoader.setProgressListener(new ProgressListener() {
							@Override
							public void onProgress(int size) {// 返回已下载文件大小
								Log.i("GameInterface", "download size:" + size);
								Message m = new Message();
								m.what = 105;
								m.getData().putInt("size", size);
								messageHandler.sendMessage(m);
							}
						});
					} catch (Exception e) {// 输出错误信息并发送错误代码
						Log.i("GameInterface", "download error");
						e.printStackTrace();
						messageHandler.obtainMessage(-1).sendToTarget();
					}
				}

			}).start();
		}
	}

	/**
	 * 启动游戏大厅的道具支付页面
	 *
	 * @param context
	 * @param billingName
	 * @param billingIndex
	 * @param billingFee
	 * @param billingCount
	 * @param extStr
	 * @param signString
	 * @param callback
	 */
	@Keep
	public static void doBilling(final Activity context, final boolean gameStart, final String billingName, final String billingIndex,
			final String billingFee, final int billingCount, final String extStr, final String signString, final IPayCallback callback) {
		// The fee must parse as a float: "1.5" passes, "abc" returns code 6 "ext|参数错误" and opens
		// no activity.
		try {
			Float.parseFloat(billingFee);
		} catch (Exception e) {
			callback.onResult(6, billingIndex, extStr + "|参数错误");// 参数错误
			return;
		}
		// These are static, so a second doBilling before the first result arrives replaces the
		// callback and index that the earlier order reports with.
		payCallback = callback;
		GameInterface.billingIndex = billingIndex;
		GameInterface.extStr = extStr;
		Intent intent = new Intent();
		// An explicit component, so starting it fails with ActivityNotFoundException when the hall
		// is not installed.
		intent.setComponent(new ComponentName("com.istv.appcenter", "com.istv.appcenter.activity.Payment"));
		intent.setAction("com.ysten.gamecenterclient");
		intent.putExtra("fromBilling", true);
		intent.putExtra("billingName", billingName);
		intent.putExtra("billingIndex", billingIndex);
		intent.putExtra("billingFee", billingFee);
		intent.putExtra("billingCount", billingCount);
		intent.putExtra("extStr", extStr);
		intent.putExtra("signString", signString);
		intent.putExtra("gameName", gameName);
		intent.putExtra("gameId", gameId);

		intent.putExtra("provider", provider);
		intent.putExtra("serviceTel", serviceTel);
		intent.putExtra("signString", signString);
		context.startActivity(intent);

	}

	@Keep
	public static void doCost(int amount) {
		// Forwards the amount together with the current anonymity flag and the user name taken
		// from registration.
		StatsReporter.getInstance().reportCost(gameId, isAnonymous, userName, amount);
	}

	@Keep
	public interface IPayCallback {
		@Keep
		void onResult(int status, String billingIndex, Object msg);
	}

	/****************************************** 验证码计费轮询方法 *********************************************/

	/**
	 * 开启线程定时查询，每次查询在子线程中执行
	 *
	 * @param sequenceId
	 * @param times
	 * @param interval
	 * @param ext
	 */
	private static void startOrderQuery(final String sequenceId, final int times, final int interval, final String ext) {
		//需要预先给orderPending，queryActive两个map的元素赋值
		orderPending.put(sequenceId, true);// 整个轮询流程是否继续执行，一旦支付成功设置为false
		// Both maps must hold the key before the thread starts, because the loop unboxes get() and
		// a missing key would throw.
		queryActive.put(sequenceId, true);// 是否继续轮询，退出时设置为false
		final String url = ServerConnector.orderQueryUrl + "?sequenceId=" + sequenceId + "&sdk=NEW";// 请求url
		// 开启线程开始轮询
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both flags are checked before each attempt. Each attempt runs on the executor
				// while this thread sleeps, so a success during the sleep stops the next
				// iteration. With times 30 and interval 120, queries run at 0, 120, …, 3,480 s.
				for (int i = 0; i < times && orderPending.get(sequenceId) && queryActive.get(sequenceId); i++) {//间隔循环请求
					Log.i("GameInterface", "query time i:" + i);
					Runnable r = new Runnable() {
						@Override
						public void run() {
							queryOrderResult(url, ext, sequenceId);
						}
					};
					TaskExecutor.getInstance().execute(r);
					try {
						Thread.sleep(interval * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// 轮询超时
				if (orderPending.get(sequenceId) && queryActive.get(sequenceId)) {
					payCallback.onResult(1, billingIndex, ext + "|支付超时" + sequenceId);
				}
			}
		}).start();
	}

	/**
	 * 查询一次支付结果
	 *
	 * @param url
	 * @param ext
	 * @param sequenceId
	 */
	private static void queryOrderResult(final String url, final String ext, final String sequenceId) {
		// One poll. Every empty result sends code 3, so several attempts can each report it;
		// unknown results send nothing, and polling continues.
		final String result = ServerConnector.getInstance().fetchUrl(url);
		Map<String, Object> ret = ResponseParser.parseResponse(result, true);
		if (ret != null) {
			String result_str = (String) ret.get("result");
			Message s = new Message();
			if (TextUtils.isEmpty(result_str)) {
				payCallback.onResult(3, billingIndex, ext + "|网络连接失败,订单号" + sequenceId + "无法查询");
			} else if (result_str.equals("ORD-000") || result_str.equals("0")) {//成功
				payCallback.onResult(0, billingIndex, ext + "|" + sequenceId);
				// After an anonymous success with a stored phone, the hall's main activity is
				// opened with isSuccess and the number.
				if (isAnonymous) {
					userName = "";
					String phone = phoneByOrder.get(sequenceId);
					if (!TextUtils.isEmpty(phone)) {
						Intent intent = new Intent();
						intent.setComponent(new ComponentName("com.istv.appcenter", "com.istv.appcenter.activity.MainActivity"));
						intent.putExtra("isSuccess", true);
						intent.putExtra("telephone", phone);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						appContext.startActivity(intent);
					}
				}
				StatsReporter.getInstance().reportBilling(gameId, billingIndex, isAnonymous, userName);
				s.what = 100;
				s.obj = sequenceId;
				// Marking the order as done ends its polling loop and suppresses its timeout
				// callback.
				orderPending.put(sequenceId, false);
			}
		}
	}

	/**
	 * 包月计费结果轮询
	 */
	private static void startMonthOrderQuery(final String sequenceId, final int times, final int interval, final String ext) {
		// Same setup as startOrderQuery, but success and failure go to monthPayCallback.
		orderPending.put(sequenceId, true);// 整个轮询流程是否继续执行，一旦支付成功设置为false
		queryActive.put(sequenceId, true);// 设置控制轮询的阀门
		final String url = ServerConnector.orderQueryUrl + "?sequenceId=" + sequenceId + "&sdk=NEW";
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < times && orderPending.get(sequenceId) && queryActive.get(sequenceId); i++) {
					Log.i("GameInterface", "month query time i:" + i);
					Runnable r = new Runnable() {
						@Override
						public void run() {
							queryMonthOrderResult(url, ext, sequenceId);
						}
					};
					TaskExecutor.getInstance().execute(r);
					try {
						Thread.sleep(interval * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// 轮询超时
				if (orderPending.get(sequenceId) && queryActive.get(sequenceId)) {
					monthPayCallback.onResult(1, sequenceId, ext + "|支付超时" + sequenceId);
				}
			}
		}).start();
	}

	/**
	 * 查询一次包月支付结果
	 */
	private static void queryMonthOrderResult(final String url, final String ext, final String sequenceId) {
		// One monthly poll. Empty results give code 3 and success gives code 0; on success,
		// billing is reported only for anonymous users.
		final String result = ServerConnector.getInstance().fetchUrl(url);
		Log.i("GameInterface", "queryMonthRunnable() result:" + result);
		Map<String, Object> ret = ResponseParser.parseResponse(result, true);
		if (ret != null) {
			String result_str = (String) ret.get("result");
			if (TextUtils.isEmpty(result_str)) {
				monthPayCallback.onResult(3, sequenceId, ext + "|网络连接失败,订单号" + sequenceId + "无法查询");
			} else if (result_str.equals("ORD-000") || result_str.equals("0")) {
				monthPayCallback.onResult(0, sequenceId, ext + "|" + sequenceId + "支付成功");
				if (isAnonymous) {
					userName = "";
					StatsReporter.getInstance().reportBilling(gameId, monthUserId, isAnonymous, userName);
				}
				// Ends this order's monthly polling loop and its timeout callback.
				orderPending.put(sequenceId, false);
			}
		}
	}

	// 初始化结果回调
	@Keep
	public interface IAppUidCallback {
		/**
		 * 初始化结果回调方法
		 *
		 * @param retCode
		 *            the code of success or fail
		 * @param appuserId
		 *            应用用户Id
		 *
		 */
		@Keep
		void onResult(int retCode, String appuserId);
	}

	/**
	 * 退出
	 */
	@Keep
	public static void exit() {
		try {
			// If initializeApp never ran, appContext is null, and the catch skips every later
			// step.
			appContext.unregisterReceiver(payResultReceiver);
			finishAllDialog();
			// Overwriting the values of existing keys is not a structural change, so this loop
			// does not throw ConcurrentModificationException. Every running poll stops at its next
			// check.
			for (Map.Entry<String, Boolean> entry : queryActive.entrySet()) {
				String key = entry.getKey();// 验证码
				queryActive.put(key, false);
			}
			StatsReporter.getInstance().reportExit(gameId, isAnonymous, userName);
			// Stops reportTask from rescheduling itself.
			exited = true;
			// Quits the worker looper, dropping any address or config retries still pending.
			workHandler.getLooper().quit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Keep
	public static void finishAllDialog() {
		// dismiss is guarded because it can throw once the dialog's window is gone.
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/****************************************** 信息获取 *********************************************/
	private static Map<String, Boolean> queryActive = Collections.synchronizedMap(new HashMap<String, Boolean>());

	/**
	 * Set by reportTask after its first report, so the receiver does not start a second reporting
	 * thread.
	 */
	private static boolean reportStarted = false;// 每隔一段时间报一次freq的标识
	/**
	 * Checked by reportTask before each report; exit sets it.
	 */
	private static boolean exited = false;// 当前游戏是否已经退出的标识

	/**
	 * 加载设备信息：MAC、IP
	 */
	private static void loadDeviceInfo() {
		// On its own thread: a MAC failure is logged, and the IP is still read. wifiMac is only
		// logged here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DeviceConfig.ethMac = DeviceInfo.getMacAddress(activity);
					DeviceConfig.mac = DeviceConfig.ethMac;
				} catch (Exception e) {
					Log.i("GameInterface", "getNeedId() error!");
					e.printStackTrace();
				}
				DeviceConfig.ip = DeviceInfo.getIpAddress();
				Log.i("GameInterface", "wifiMac:" + DeviceConfig.wifiMac);
				Log.i("GameInterface", "ethMac:" + DeviceConfig.ethMac);
				Log.i("GameInterface", "ip:" + DeviceConfig.ip);
			}
		}).start();

	}

	/**
	 * Runs the lookup on the calling thread; MonthAuthTask calls it from doInBackground. It
	 * returns "" for no data, an empty name or any exception, and it also stores a non-empty name
	 * in DeviceConfig.phone.
	 */
	public static String fetchPhone() {
		String phoneNum = "";
		try {
			String result = ServerConnector.getInstance().findUsers();
			if (!TextUtils.isEmpty(result)) {
				JSONObject top = new JSONObject(result);
				JSONArray array = top.optJSONArray("data");
				JSONObject obj = array.getJSONObject(0);
				String temp = obj.optString("userName");
				if (!TextUtils.isEmpty(temp)) {
					phoneNum = temp;
					DeviceConfig.phone = phoneNum;
				}
				Log.i("GameInterface", "getPhone:" + phoneNum);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phoneNum;
	}

	/****************************************** 包月鉴权计费 *********************************************/
	/**
	 * 包月鉴权
	 *
	 * @param callback
	 *            鉴权结果回调
	 */
	@Keep
	public static void monthAuth(Context context, IAuthCallback callback) {
		// Uses business type "GAME".
		monthAuth(context, "GAME", callback);
	}

	/**
	 * 包月鉴权
	 *
	 * @param businessType
	 *            业务类型
	 * @param callback
	 *            鉴权结果回调
	 */
	@Keep
	public static void monthAuth(Context context, String businessType, IAuthCallback callback) {
		// An invalid argument is only logged, and the callback is never called.
		if (null == callback || TextUtils.isEmpty(businessType)) {
			Log.e("GameInterface", "monthAuth() param is null!");
			return;
		}
		Log.i("GameInterface", "monthAuth() device_id:" + (DeviceConfig.deviceId == null ? "null" : DeviceConfig.deviceId));
		// deviceId comes from the registration broadcast, so authorization before registration
		// fails at once with -1.
		if (TextUtils.isEmpty(DeviceConfig.deviceId) || TextUtils.isEmpty(ServerConnector.inquiryUrl)) {
			Log.e("GameInterface", "monthAuth() device_id or authHttp is empty!");
			callback.onResult(-1, MonthAuthResult.getResultMessage(-1));
			return;
		}
		// contentId is the gameId; the callback arrives later on the main thread through
		// onPostExecute.
		new MonthAuthTask(gameId, businessType, DeviceConfig.deviceId, callback, context).execute();
	}

	@Keep
	public static void doMonthBilling(Activity context, String extStr, IMonthPayback payback) {
		// Uses business type "GAME" and an empty productId.
		doMonthBilling(context, "GAME", "", extStr, payback);
	}

	/**
	 * 启动游戏大厅的包月支付页面
	 */
	@Keep
	public static void doMonthBilling(Activity context, String businessType, String productId, String extStr, IMonthPayback payback) {
		// A null argument returns without any callback.
		if (null == payback || null == context) {
			Log.e("GameInterface", "doMonthBilling() param is null");
			return;
		}
		monthExtStr = extStr;
		monthPayCallback = payback;
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.istv.appcenter", "com.istv.appcenter.activity.Payment"));
		intent.setAction("com.ysten.gamecenterclient");
		intent.putExtra("fromMonthBilling", true);// 标识是包月。
		intent.putExtra("gameName", gameName);
		intent.putExtra("gameId", gameId);
		intent.putExtra("provider", provider);
		intent.putExtra("serviceTel", serviceTel);
		intent.putExtra("businessType", "");// 业务类型，目前直接写空。
		intent.putExtra("productId", productId);
		intent.putExtra("extStr", extStr);
		context.startActivity(intent);
	}

	/**
	 * 包月的回调
	 */
	@Keep
	public interface IMonthPayback {
		/**
		 * Callback notification for pay result.
		 *
		 * @param retCode
		 *            the code of success or fail
		 * @param orderKey
		 *            the verifyCode
		 * @param msg
		 *            the message of the error code
		 */

		@Keep
		void onResult(int retCode, String orderKey, String msg);
	}

	/**
	 * 包月鉴权结果回调
	 */
	@Keep
	public interface IAuthCallback {
		/**
		 * 包月鉴权结果回调方法
		 *
		 * @param returnCode
		 *            结果码
		 * @param message
		 *            结果描述
		 */
		@Keep
		void onResult(@Keep int returnCode, @Keep String message);
	}

	/**
	 * 包月鉴权的异步任务
	 */
	private static class MonthAuthTask extends AsyncTask<Void, Void, Void> {
		private int contentId = 0;// 鉴权内容所属业务ID
		private String businessType = "";// 业务类型
		private String deviceId = "";// 设备ID
		private IAuthCallback authCallback = null;// 回调接口
		/**
		 * Keeps -1 unless doInBackground sets a code.
		 */
		private int returnCode = -1;// 结果码
		private String resultMessage = "";// 结果描述
		private Context context;

		public MonthAuthTask(int contentId, String businessType, String deviceId, IAuthCallback authCallback, Context context) {
			super();
			this.contentId = contentId;
			this.businessType = businessType;
			this.deviceId = deviceId;
			this.authCallback = authCallback;
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Codes set here: 1 no network, 2 empty response, 3 parse error; otherwise the
			// server's "returncode".
			if (!DeviceInfo.isNetworkAvailable(context)) {//1、无网络情况
				returnCode = 1;
				resultMessage = MonthAuthResult.getResultMessage(returnCode);
				return null;
			}
			//2、访问鉴权
			HashMap<String, String> uidMap = DeviceConfig.fetchAuthInfo(context);
			// The "username" value becomes the userId parameter and "STBMAC" becomes the mac
			// parameter.
			String uuid = uidMap.get("username");
			String mac = uidMap.get("STBMAC");
			ServerConnector.getInstance().fetchTogether();
			String phone = fetchPhone();
			// Only contentId, deviceId, businessType, userId, mac and phone are filled; every
			// other query parameter is left empty.
			String url = String
					.format("%s?token=&member=&ppvId=&ppvType=&pName=&pImgUrl=&pDescription=&contentId=%s&sessionId=&deviceId=%s&spToken=&reserve=&businessType=%s&userId=%s&mac=%s&phone=%s",
							ServerConnector.inquiryUrl, contentId, deviceId, businessType, uuid, mac, phone);
			Log.i("GameInterface", "AuthTask() auth url:" + url);
			String result = ServerConnector.getInstance().httpGetString(url);
			Log.i("GameInterface", "AuthTask() result data:" + result);
			if (TextUtils.isEmpty(result)) {
				returnCode = 2;// 无返回数据
				resultMessage = MonthAuthResult.getResultMessage(returnCode);
			} else {//3、解析鉴权结果
				try {
					JSONObject jsonObject = new JSONObject(result);
					// "returncode" must be an integer string, for example "0" → 0. A missing key
					// or a non-numeric value falls through to code 3.
					returnCode = Integer.parseInt(jsonObject.getString("returncode"));
					resultMessage = jsonObject.getString("description");
					resultMessage = resultMessage == null ? "" : resultMessage;
					Log.i("GameInterface", "code:" + returnCode + ",msg:" + resultMessage);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("GameInterface", "auth result parse error!", e);
					returnCode = 3;// 解析异常
					resultMessage = MonthAuthResult.getResultMessage(returnCode);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread; the month report counts only code 0 as success.
			authCallback.onResult(returnCode, resultMessage);// 通知结果
			Log.i("GameInterface", "AuthTask() returnCode:" + returnCode);
			StatsReporter.getInstance().reportMonth(contentId, returnCode == 0);
			super.onPostExecute(result);
		}
	}

	/**
	 * 定时上报游戏运行信息
	 */
	static Runnable reportTask = new Runnable() {
		@Override
		public void run() {
			// The first run happens on the thread started by the receiver; later runs repeat on
			// messageHandler every heartBeatSeconds × 1000 ms, for example 300 → 300,000 ms, until
			// exit sets exited.
			if (!exited) {
				StatsReporter.getInstance().reportFreq(gameId, isAnonymous, userName);
				messageHandler.postDelayed(reportTask, ServerConnector.heartBeatSeconds * 1000);
				reportStarted = true;
			}
		}
	};

}
