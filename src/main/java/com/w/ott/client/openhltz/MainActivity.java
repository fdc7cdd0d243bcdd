/*
 * Runs a TV-style front end in which a WebView shows the pages, and those pages drive native video
 * and sound playback through a JavaScript bridge. onStart asks Util for the server version on a
 * worker thread. If the server version is higher, the handler receives message 777 for an update;
 * otherwise init runs on the UI thread, binds the views, configures the WebView and its clients,
 * registers two bridge objects and loads the login URL. Bridge calls and player callbacks post
 * numbered messages to the handler, which owns the one shared MediaPlayer and shows or hides the
 * debug text and progress bar. Key presses go to the full-screen player or to the page, depending
 * on the flag the page sets.
 */
package com.w.ott.client.openhltz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.w.ott.client.common.Config;
import com.w.ott.client.common.Db;
import com.w.ott.client.common.Util;

import org.json.JSONObject;

import java.net.URLEncoder;

public class MainActivity extends Activity {

	private static String TAG = "MainActivityOPEN";

	//页面标识
	private String pageFlag = null;

	private String tradeNo;
	private Util util;

	/**
	 * Static flag set true while a page reports progress below 100 and cleared when the splash
	 * image is hidden; here it is only read for logging.
	 */
	private static boolean msgFlag = false;
	private AnimationDrawable loadImageAnimationDrawable = null;
	private ImageView initImage = null;
	private TextView debugShow = null;
	private WebView wv;
	/**
	 * True from onPageStarted until onPageFinished; onKeyDown uses it to choose between the exit
	 * dialog and the page's own back().
	 */
	private boolean isLoading = false;
	/**
	 * Start time of the latest page load, used to keep the splash on screen for at least 8
	 * seconds.
	 */
	private long loadTime = 0;
	private int loadError = 0;//异常出错次数
	/**
	 * Defaults until init reads the real display size; page coordinates given in a 1280x720 frame
	 * are scaled by these two values.
	 */
	private int windowWidth = 1280;
	private int windowHeight = 720;
	private boolean login = true;
	private boolean isShowJumpLoad = true;//第一次加载首页
	private MediaPlayer mediaPlayer = null;
	/**
	 * Set by videoPlay when the page asks for exactly 1280x720; it routes the D-pad keys to the
	 * player.
	 */
	private boolean fullScreen = false;
	/**
	 * Remembers that onStop paused a playing player, so onStart resumes it only in that case.
	 */
	private boolean pausedAtStop = false;
	private TextView progress_text_pass;
	private TextView progress_text_all;
	private ImageView progress_img;
	private View progress_top;
	private View progress_pass;
	/**
	 * Message codes run on the thread that built the activity: 1 plays video, 2 plays sound, -1
	 * closes video, -2 closes sound, 777 starts an update, 900/901 hide/show the debug text, and
	 * 911/912 refresh/hide the progress bar.
	 */
	final Handler handler = new Handler() {

		// Kept between messages so a later sound request can attach its release callback to the
		// last video surface; it stays null until a video has played.
		SurfaceHolder surfaceHolder = null;
		public void handleMessage(Message msg) {

			Log.d(TAG, " ************** handleMessage");
			// Each play or close code releases the current player first, so at most one player
			// exists and a new request replaces the old playback; -2 does nothing beyond this
			// release.
			if (mediaPlayer != null) {
				if (msg.what == 1 || msg.what == 2 || msg.what == -1|| msg.what == -2) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
			// Closing video also removes the surface view, which fires surfaceDestroyed below.
			if(msg.what == -1){
				topView.removeAllViews();
			}else if (msg.what == 1) {
				int width = msg.getData().getInt("width");
				int height = msg.getData().getInt("height");
				int left = msg.getData().getInt("left");
				int top = msg.getData().getInt("top");
				final String type = msg.getData().getString("type");
				final String url = msg.getData().getString("url");
				// A fresh SurfaceView is placed at the already scaled rectangle, replacing any
				// previous one in topView.
				SurfaceView surfaceView = new SurfaceView(MainActivity.this);
				android.view.ViewGroup.LayoutParams lp = new AbsoluteLayout.LayoutParams(
						width, height, left, top);
				topView.removeAllViews();
				topView.addView(surfaceView, lp);

				surfaceHolder = surfaceView.getHolder();
				surfaceHolder.setFixedSize(width, height);
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); // 指定surfaceView播放方式
				// The release above has already nulled the field, so this always builds a new
				// player for a video request.
				if(mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				}
				// 设置声音效果
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The worker thread keeps its own reference, so it prepares this player even if
				// the field is replaced meanwhile.
				final MediaPlayer player = mediaPlayer;
				// setDataSource and prepareAsync run off the UI thread; 901 shows the debug text
				// first, and onPrepared later sends 900 to hide it.
				new Thread() {
					public void run() {
						try {
							Log.d(TAG, " ************** setDataSource video url=" + url);
							handler.sendEmptyMessage(901);
							player.setDataSource(url);
							player.prepareAsync();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();

				// When preparation finishes, the player is attached to the surface, started, and
				// the debug text is hidden.
				mediaPlayer
						.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mediaPlayer.setDisplay(surfaceHolder);
								mediaPlayer.start();
								handler.sendEmptyMessage(900);
							}
						});
				mediaPlayer
						.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								Log.d(TAG, " ************** mediaPlayer onCompletion video type="
										+ type);
								// "cycle" replays by reposting message 1 with the same rectangle,
								// which releases and rebuilds the player. Any other type starting
								// with "javascript:" is loaded into the WebView as an
								// end-of-playback callback, and "msg:" types do nothing.
								if ("cycle".equals(type)) {
									Bundle data = new Bundle();
									data.putInt("left", left);
									data.putInt("top", top);
									data.putInt("width", width);
									data.putInt("height", height);
									data.putString("type", type);
									data.putString("url", url);
									Message msg = new Message();
									msg.setData(data);
									msg.what = 1;
									handler.sendMessage(msg);
								} else {
									if (type.indexOf("msg:") == 0) {

									} else if (type.indexOf("javascript:") == 0) {
										wv.loadUrl(type);
									}
								}
							}
						});

				mediaPlayer
						.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
							@Override
							public void onBufferingUpdate(MediaPlayer mp,
									int percent) {

							}
						});

				surfaceHolder.addCallback(new SurfaceHolder.Callback() {

					@Override
					public void surfaceCreated(SurfaceHolder holder) {

					}

					@Override
					public void surfaceChanged(SurfaceHolder holder,
							int format, int width, int height) {

					}

					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
						// 释放播放器
						if (mediaPlayer != null) {
							mediaPlayer.release();
							mediaPlayer = null;
						}

					}
				});
			} else if (msg.what == 2) { // 音频播放
				// Sound type 1 makes the completion handler repost message 2 with the same URL, so
				// the sound loops; other values play it once.
				final int type = msg.getData().getInt("type");
				final String url = msg.getData().getString("url");
				if(mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				}
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				final MediaPlayer player = mediaPlayer;
				new Thread() {
					public void run() {
						try {
							Log.d(TAG, " ************** setDataSource sound url=" + url);
							handler.sendEmptyMessage(901);
							player.setDataSource(url);
							player.prepareAsync();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();

				mediaPlayer
						.setOnPreparedListener(new OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mediaPlayer.start();
								handler.sendEmptyMessage(900);
							}
						});
				mediaPlayer
						.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								Log.d(TAG, " ************** mediaPlayer onCompletion");
								if (type == 1) {// 循环播放
									Bundle data = new Bundle();
									data.putInt("type", type);
									data.putString("url", url);
									Message msg = new Message();
									msg.setData(data);
									msg.what = 2;
									handler.sendMessage(msg);
								}
							}
						});

				mediaPlayer
						.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
							@Override
							public void onBufferingUpdate(MediaPlayer mp,
									int percent) {

							}
						});

				// 未播放过视频时没有surfaceHolder
				if (surfaceHolder != null) {
					// This ties the sound player to the last video surface: when that surface is
					// destroyed, the current player is released even if it is playing sound.
					surfaceHolder.addCallback(new SurfaceHolder.Callback() {

						@Override
						public void surfaceCreated(SurfaceHolder holder) {

						}

						@Override
						public void surfaceChanged(SurfaceHolder holder,
												   int format, int width, int height) {

						}

						@Override
						public void surfaceDestroyed(SurfaceHolder holder) {
							// 释放播放器
							if (mediaPlayer != null) {
								mediaPlayer.release();
								mediaPlayer = null;
							}

						}
					});
				}
			} else if (msg.what == 777) {
				// Passes the server's version array, taken from onStart, to util.update.
				util.update((String[])msg.getData().get("data"));
			}else if(msg.what==900){
				try{
					debugShow.setText("");
					debugShow.setVisibility(View.INVISIBLE);
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(msg.what==901){
				try{
					debugShow.setVisibility(View.VISIBLE);
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(msg.what==911){
				// Shows elapsed and total time and sizes progress_pass in proportion to the
				// position. For example, width 1920, position 30000 and duration 120000 give
				// 1920*30000/120000 = 480 px. The long cast keeps 1920*3600000 from overflowing
				// int. Any exception, such as a zero duration or a released player, leaves the bar
				// unchanged.
				try{
					progress_top.setVisibility(View.VISIBLE);
					progress_text_pass.setText(util.intToTime(mediaPlayer.getCurrentPosition()));
					progress_text_all.setText(util.intToTime(mediaPlayer.getDuration()));
					int w = (int) ((long) windowWidth*mediaPlayer.getCurrentPosition()/mediaPlayer.getDuration());
					ViewGroup.LayoutParams ll = progress_pass.getLayoutParams();
					ll.width = w;
					progress_pass.setLayoutParams(ll);
				}catch(Exception e){

				}
			}else if(msg.what==912){
				progress_top.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * AbsoluteLayout that holds the video SurfaceView at page-given coordinates.
	 */
	private AbsoluteLayout topView;
	private int videoProgressThreadTime = 0;
	private boolean videoProgressThreadTimeFlag = false;
	/**
	 * Sends 911 once a second for up to ten ticks while a player exists, then 912. Each run first
	 * resets the counter, and a run that finds the flag set returns at once. So a second key press
	 * 4 s into the loop only restarts the count, and the bar stays up another 10 s.
	 */
	Runnable videoProgressThread = new Runnable() {
		public void run() {
			videoProgressThreadTime = 0;
			if(!videoProgressThreadTimeFlag) {
				//单线程模式运行
				videoProgressThreadTimeFlag = true;
			}else{
				return;
			}
			while(videoProgressThreadTime++ < 10 && mediaPlayer!=null){//显示10秒
				handler.sendEmptyMessage(911);
				try {
					Thread.sleep(1000);
				}catch (Exception e1){}
			}
			handler.sendEmptyMessage(912);
			videoProgressThreadTime = 0;
			videoProgressThreadTimeFlag = false;
		}
	};


	/**
	 * Only the layout is set here; views are bound later in init, after the version check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart-----------------------------------------------");
		// Resumes only the playback that onStop paused.
		if (pausedAtStop && mediaPlayer != null) {
			mediaPlayer.start();
		}
		pausedAtStop = false;
		util = new Util(this);
		// The version check runs on a worker thread. ss[0] holds the server version code and ss[4]
		// is passed to init as the cache flag.
		new Thread() {
			public void run() {
				try{
				String[] ss = util.getServerVersionCode();
				if(ss != null && ss.length >= 1){
					// an unreadable server version needs no update
					int sv = -1;
					try{
						sv = Integer.parseInt(ss[0]);
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					int lv = util.getVersionCode();
					// When an update is offered, init does not run on this start. When it is not,
					// init runs on every onStart, so returning to the activity rebuilds the
					// WebView setup and reloads the login page.
					if(sv > lv){
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putCharSequenceArray("data", ss);
						msg.setData(b);
						msg.what = 777;
						handler.sendMessage(msg);
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								init(ss[4]);
							}
						});

					}
				}
				}catch(Exception e){
					e.printStackTrace();
				}

			}
		}.start();
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// the sound stops while the app is away, and goes on in onStart
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			pausedAtStop = true;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Releases the player so nothing keeps playing after the activity is gone.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Reads the user type and id stored through Db; loadIndex puts userId into the login URL, and
	 * a null id is appended as the text "null".
	 */
	private void getUserInfo() {
		userType = Db.getInstance(this).getSharedPreferences("userType");
		userId = Db.getInstance(this).getSharedPreferences("userId");
		Log.d(TAG, " getUserInfo():  userId : " + userId);
	}


	private String userType = null;
	private String userId = null;
	private String productID = null;

	/**
	 * cache is the fifth entry of the server version reply; "true" clears the WebView history and
	 * cache before the first load.
	 */
	private void init(String cache) {
		Util.getMySignatureInMD5(this);
		initImage = (ImageView) findViewById(R.id.initImage);
		initImage.setImageResource(R.drawable.load);
		loadImageAnimationDrawable = (AnimationDrawable) initImage
				.getDrawable();
		loadImageAnimationDrawable.start();

		topView = (AbsoluteLayout) findViewById(R.id.topView);
		debugShow = (TextView) findViewById(R.id.debug);
		progress_top = findViewById(R.id.progress_top);
		progress_pass = findViewById(R.id.progress_pass);
		progress_text_pass = (TextView)findViewById(R.id.progress_text_pass);
		progress_text_all = (TextView)findViewById(R.id.progress_text_all);
		progress_img = (ImageView) findViewById(R.id.progress_img);
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		// The real screen size replaces the 1280x720 defaults for scaling bridge coordinates and
		// the progress bar.
		windowWidth = display.getWidth();
		windowHeight = display.getHeight();

		wv = (WebView) findViewById(R.id.web_view);// 由WebView显示界面.
		WebSettings webSettings = wv.getSettings();// 获取WebView设置
		webSettings.setJavaScriptEnabled(true); // 设置JavaScript可执行
		webSettings.setPluginState(WebSettings.PluginState.ON); // 打开插件支持
		webSettings.setAllowFileAccess(true);
		webSettings.setDefaultTextEncodingName("GBK");
		// 设置排版引擎
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// 获取设备屏幕密度
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int densityDpi = metrics.densityDpi;
		// Maps screen density to the WebView's initial scale: 120 dpi gives 75, 160 gives 100, and
		// the listed higher densities give 150. Any other value, such as 213, keeps 100.
		int zoomDensity = 100;
		switch(densityDpi){
			case 120:
				zoomDensity = 75;
				break;
			case 160:
				zoomDensity = 100;
				break;
			case 240:
			case 320:
			case 400:
			case 480:
			case 640:
				zoomDensity = 150;
				break;
		}

		wv.setInitialScale(zoomDensity);
		wv.setBackgroundColor(0); // 设置背景色
		// 默认透明
		wv.setVerticalScrollBarEnabled(false);//垂直可否滚动
		wv.setHorizontalScrollBarEnabled(false);//水平可否滚动
		wv.setBackgroundColor(0);
		if("true".equals(cache)) {
			Log.d(TAG, "----------clearCache");
			wv.clearHistory();
			wv.clearCache(true);
		}
		// Keeps the splash for at least 8 s after the page starts. A page done after 3000 ms makes
		// a worker sleep 5000 ms and then hide the splash and debug text on the UI thread; a
		// slower page hides them at once.
		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					isShowJumpLoad = false;
					final long l = System.currentTimeMillis() - loadTime;

					if (l < 8000) {
						new Thread() {
							@Override
							public void run() {
								try {
									Thread.sleep(8000 - l);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										msgFlag = false;
										loadImageAnimationDrawable.stop();
										initImage.setVisibility(View.INVISIBLE);
										debugShow.setVisibility(View.INVISIBLE);
									}
								});
							}
						}.start();
					} else {
						msgFlag = false;
						loadImageAnimationDrawable.stop();
						initImage.setVisibility(View.INVISIBLE);
						debugShow.setVisibility(View.INVISIBLE);
					}
				} else {
					if (!msgFlag) {
						msgFlag = true;
					}
				}
			}
		});

		// Values the page passes to setPageFlag; they decide where shouldOverrideKeyEvent sends a
		// key.
		final String PAGE_FLAG_DEF = "DEF_PAGE";

		final String PAGE_FLAG_CONFIG = "CONFIG_PAGE";

		wv.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, " WebViewClient.onPageStarted++++++++" + url);
				isLoading = true;
				loadTime = System.currentTimeMillis();

				if(url!=null && url.contains("iptv/UserSessionAction.do?method=login")){
				}

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				Log.d(TAG, " WebViewClient.shouldOverrideUrlLoading********"+url);
				// Returning false lets the WebView load every URL itself.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, " WebViewClient.onPageFinished********"+url);
				isLoading = false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.d(TAG, " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!WebViewClient.onReceivedError"+ failingUrl);
				// The post-increment lets the first three errors (counter 0, 1, 2) reload the
				// login page. The fourth blanks the WebView and shows a dialog whose button ends
				// the process. The counter is never reset.
				if (loadError++ >= 3) {
					wv.loadData("", "", "");
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(Config.PRODUCT_NAME)
							.setMessage("网络连接出错！请检查网络连接！")
							// 点击"确认"按钮之后，退出程序
							.setNegativeButton("确认",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											finish();
											System.exit(0);
										}
									}).show();

				} else {
					loadIndex();
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			}


			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				// Keys are consumed by default, so any key-up and any key outside the list below
				// never reach the page; only DEF_PAGE hands key-downs back to the WebView.
				boolean handled = true;
				Log.d(TAG, " WebViewClient.shouldOverrideKeyEvent" + event.getKeyCode() + "  " + event.getAction() +" 0,msgFlag="+msgFlag);
				// 返回true时按键不再交给webview处理
				int keyCode = event.getKeyCode();

				if((keyCode == KeyEvent.KEYCODE_DPAD_DOWN
						|| keyCode == KeyEvent.KEYCODE_DPAD_UP
						|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
						|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
						|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						|| keyCode == KeyEvent.KEYCODE_BACK
						|| keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == 0) {
						// A full-screen player takes priority: centre toggles pause and its icon,
						// and left/right seek 10 s. For example, left at 7000 ms seeks to 0. Right
						// at 55000 ms of 60000 does nothing, since 55000 is not below 50000.
						if(mediaPlayer!=null && fullScreen){
							if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
								if(mediaPlayer.isPlaying()){
									mediaPlayer.pause();
									progress_img.setImageResource(R.drawable.video_start);
								}else{
									mediaPlayer.start();
									progress_img.setImageResource(R.drawable.video_stop);
								}
							}else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
								int _c = mediaPlayer.getCurrentPosition();
								if(_c>10000){
									_c -= 10000;
								}else {
									_c = 0;
								}
								mediaPlayer.seekTo(_c);
							}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
								int _c = mediaPlayer.getCurrentPosition();
								if(_c<mediaPlayer.getDuration() - 10000){
									mediaPlayer.seekTo(_c + 10000);
								}
							}
							// Every listed key-down in full screen, seeking or not, starts the
							// progress display thread.
							new Thread(videoProgressThread).start();
						}else if(PAGE_FLAG_CONFIG.equals(pageFlag)) {
							// On the config page the raw Android key code is passed to the page's
							// androidKeyDown function.
							wv.loadUrl("javascript:androidKeyDown("+keyCode+")");
						}else if(PAGE_FLAG_DEF.equals(pageFlag)) {
							handled = false;
						}
				}
				return handled;
			}

		});


		// Bridge exposed to page JavaScript as "w". Its methods are called off the UI thread,
		// which is why view work goes through runOnUiThread or the handler.
		wv.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void back() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						wv.loadUrl("javascript:back()");
					}
				});
			}
			/*
			*
			* 视频播放
			* */
			@JavascriptInterface
			public void videoPlay(String left, String top, String width,
					String height, String type, String url, String name) {
				// Full screen means the page asked for exactly 1280x720 in its own coordinate
				// frame.
				if(Integer.parseInt(width) == 1280 && Integer.parseInt(height)== 720)
					fullScreen = true;
				else
					fullScreen = false;
				int l = Integer.parseInt(left);
				// Each value is scaled from the 1280x720 frame to the screen: left 640 on a
				// 1920-wide screen becomes 640/1280*1920 = 960.
				l = new Double(l/1280d*windowWidth).intValue();
				int t = Integer.parseInt(top);
				t = new Double(t/720d*windowHeight).intValue();
				int w = Integer.parseInt(width);
				w = new Double(w/1280d*windowWidth).intValue();
				int h = Integer.parseInt(height);
				h = new Double(h/720d*windowHeight).intValue();
				Bundle data = new Bundle();
				data.putInt("left", l);
				data.putInt("top", t);
				data.putInt("width", w);
				data.putInt("height", h);
				data.putString("type", type);
				data.putString("url", url);
				Message msg = new Message();
				msg.setData(data);
				msg.what = 1;
				handler.sendMessage(msg);
			}
			/*
			 *
			 * 关闭播放播放
			 * */
			@JavascriptInterface
			public void videoClose() {
				handler.sendEmptyMessage(-1);
			}
			/*
			 * 声音播放，目前仅支持单音量
			 * */
			@JavascriptInterface
			public void soundPlay(String type, String url) {
				Bundle data = new Bundle();
				// The string must parse as an int; 1 selects looping in the handler.
				data.putInt("type", Integer.parseInt(type));
				data.putString("url", url);
				Message msg = new Message();
				msg.setData(data);
				msg.what = 2;
				handler.sendMessage(msg);
			}
			/*
			 * 声音关闭暂停
			 * */
			@JavascriptInterface
			public void soundClose(){
				handler.sendEmptyMessage(-2);
			}
			/*
			 * 获取当前播放时间点
			 * */
			@JavascriptInterface
			public int getPlayCurrTime(){
				// Reports 0 when no player exists, in milliseconds like getPlayAllTime.
				return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
			}
			/*
			 * 获取播放总时间
			 * */
			@JavascriptInterface
			public int getPlayAllTime(){
				return  mediaPlayer == null ? 0 : mediaPlayer.getDuration();
			}
			/*
			 * 设置播放时间点 time:时间点，毫秒为单位
			 * */
			@JavascriptInterface
			public void setPlayTime(String time){
				// Time is in milliseconds and is ignored when no player exists.
				if(mediaPlayer != null)
					mediaPlayer.seekTo(Integer.parseInt(time));
			}
			/*
			 * 暂停播放当前播放器数据
			 * */
			@JavascriptInterface
			public void setPlayPause(){
				if(mediaPlayer != null)
					mediaPlayer.pause();
			}

			/*
			 * 开始播放当前播放器数据
			 * */
			@JavascriptInterface
			public void setPlayStart(){
				if(mediaPlayer != null)
					mediaPlayer.start();
			}

			@JavascriptInterface
			public void exit() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.exit();
					}
				});
			}

			@JavascriptInterface
			public void setPageFlag(String pageFlag) {
				// Expected values are DEF_PAGE and CONFIG_PAGE. Any other value, or none, makes
				// non-full-screen key-downs in the list do nothing.
				MainActivity.this.pageFlag = pageFlag;
			}

			@JavascriptInterface
			public void loadIndex(){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.loadIndex();
					}
				});
			}

			@JavascriptInterface
			public String setUserInfo(String userType,String userId) {
				String msg;
				try {
					// Returns "-2" for a missing or placeholder id, "0" after storing, and "-1" on
					// an exception. The stored id is used by the next loadIndex.
					if(userId == null || "undefined".equals(userId) || "null".equals(userId) || "".equals(userId)) {
						msg = "-2";
					}else {
						Db.getInstance(MainActivity.this).setSharedPreferences("userType", userType);
						Db.getInstance(MainActivity.this).setSharedPreferences("userId", userId);
						msg = "0";
					}
				}catch(Exception e){
					e.printStackTrace();
					Log.d(TAG, " setUserInfo error -----");
					msg = "-1";
				}
				return msg;
			}
		}, "w");



		// Bridge exposed as "orderHandle": order returns an empty string, and auth always calls
		// the page's authReturn with result code 0 and returns "0".
		wv.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public String order(String productId) {
				Log.d(TAG, " order() -----");
				return "";
			}

			@JavascriptInterface
			public String auth(String productId, String productType) {
				Log.d(TAG, " auth() -----");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						wv.loadUrl("javascript:authReturn('AuthResult[resultCode = 0,descript=,expiredTime=,productinfo=[],isTest=null],"+0+"')");
					}
				});
				return "0";
			}


		}, "orderHandle");

		// The version text stays visible until the splash timer or message 900 hides it.
		debugShow.setText("版本：v"+util.getVersionName());
		debugShow.setVisibility(View.VISIBLE);
		initRequest();

		getWindow().setBackgroundDrawable(new ColorDrawable(0xffaaaaaa));
	}
	/**
	 * Builds the login URL from the stored user id. If the launch intent carries a "data" JSON
	 * with linkUrl and linkType, they are URL-encoded into loginPage and from. With no extras or
	 * bad JSON, loginPage=1&from=app is used, e.g.
	 * ...login&userid=u1&loginPage=1&from=app&version=12.
	 */
	private void loadIndex() {
		getUserInfo();
		String url = Config.SERVER_URL+"/iptv/UserSessionAction.do?method=login&userid="+userId;
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			String data = bundle.getString("data");
			Log.e(TAG, " loadIndex()"+data);
			try {
				JSONObject jo = new JSONObject(data);
				String loginPage = URLEncoder.encode(jo.getString("linkUrl"), "UTF-8");
				String from = URLEncoder.encode(jo.getString("linkType"), "UTF-8");
				url += "&loginPage="+loginPage;
				url += "&from="+from;
				Log.d(TAG, " ^^^^^^^^^^^^^^^^^^^"+url);
			}catch (Exception e1){
				Log.e(TAG, " loadIndex()"+e1.toString());
				url += "&loginPage="+1+ "&from=app";
			}
		}else{
			url += "&loginPage="+1+ "&from=app";
		}
		wv.loadUrl(url+"&version="+util.getVersionCode());
	}

	/**
	 * Confirmation dialog: yes finishes the activity and kills the process, no only cancels the
	 * dialog.
	 */
	private void exit() {
		// 通过new一个AlertDialog构造工具，构建一个Dialog对象mExitDialog
		final AlertDialog myDialog = new AlertDialog.Builder(this).create();
		myDialog.show(); // 把该Dialog显示出来
		myDialog.getWindow().setContentView(R.layout.exit);

		// 确定按钮，点击之后退出系统
		myDialog.getWindow().findViewById(R.id.yes)
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						// 结束当前Activity
						MainActivity.this.finish();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});

		// 取消按钮，点击之后关闭对话框
		myDialog.getWindow().findViewById(R.id.no)
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						myDialog.cancel();
					}
				});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while a page is loading asks to exit; otherwise it calls the page's back()
		// function, and before init binds the WebView it does nothing.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isLoading) {
				exit();
			} else if (wv != null) {
				wv.loadUrl("javascript:back()");
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * init already runs on the UI thread, so runOnUiThread runs loadIndex at once, after the user
	 * info has been read.
	 */
	private void initRequest() {
		getUserInfo();

		runOnUiThread(new Runnable() {
			public void run() {
				loadIndex();
			}
		});

	}

}
