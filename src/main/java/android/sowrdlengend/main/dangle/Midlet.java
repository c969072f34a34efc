/*
 * The main game activity forces a fullscreen, landscape, screen-on window and builds a single
 * GameView. It routes lifecycle events to the game thread, the sound player, AggroManager and the
 * DorrevikSdk wrapper. Static fields expose the live instance, the view and the message Handler,
 * so other classes can post work through sendMessage. onConfigurationChanged and onResume share
 * orientationFlag to decide when InputHandler.onResume runs. onDestroy saves, uploads, stops the
 * thread and then kills the process.
 */
package android.sowrdlengend.main.dangle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import engine.GeneralUtils;
import engine.KeyHandler;
import engine.SoundPlayer;
import app.table.GameConfig;

public class Midlet extends Activity {
	public static GameView gameView;
	public static int launchCount = 0;
	/**
	 * onPause returns at once while this is 1 and sets it to 1 itself, so its pause work runs only
	 * after the value has been cleared to 0.
	 */
	public static byte paused = 1;
	public static ProgressDialog downloadDialog;
	public static Midlet instance = null;
	public static Vibrator vibrator = null;
	/**
	 * The pattern is a 0 ms delay followed by a 150 ms buzz; vibrate passes repeat index -1, so it
	 * plays once.
	 */
	public static long[] vibratePattern = { 0l, 150l };

	HttpResponse httpResponse = null;
	private HttpEntity httpEntity = null;

	/**
	 * The service is fetched lazily from instance, so this needs onCreate to have run; the device
	 * only buzzes while SoundPlayer.pauseFlag is 1.
	 */
	public static void vibrate() {
		if (vibrator == null) {
			vibrator = (Vibrator) instance.getSystemService(VIBRATOR_SERVICE);
		}
		if (SoundPlayer.pauseFlag == 1) {
			vibrator.vibrate(vibratePattern, -1);
		}
	}

	public static void sendMessage(int Message) {
		android.os.Message msg = android.os.Message.obtain();
		msg.what = Message;
		messageHandler.sendMessage(msg);
	}

	/**
	 * Works like sendMessage but also fills arg1 and obj, which the handler can read for that what
	 * code.
	 */
	public static void sendMessageWithObject(int Message, int AMessage,
			Object PMessage) {
		android.os.Message msg = android.os.Message.obtain();
		msg.what = Message;
		msg.arg1 = AMessage;
		msg.obj = PMessage;
		messageHandler.sendMessage(msg);
	}

	// Opens the downloaded package with the system installer.
	static void installApk(Midlet midlet, String path) {
		File file = new File(path);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		midlet.startActivity(intent);
	}

	/**
	 * Returns true only when some network reports CONNECTED; any exception is printed and yields
	 * false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		try {
			if (Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk")) {

			}

			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo curNetwork = cm.getActiveNetworkInfo();

				// An active network that is not connected returns false at once; a null active
				// network falls through to the scan of all networks.
				if (curNetwork != null && !curNetwork.isConnected())
					return false;

				NetworkInfo[] allNet = cm.getAllNetworkInfo();
				if (allNet != null) {
					for (int i = 0; i < allNet.length; i++) {
						if (allNet[i].getState() == NetworkInfo.State.CONNECTED)
							return true;
					}
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return false;
	}

	final void showDownloadDialog(String downloadName) {
		// The local dialog shadows the static field and is then published to it so other classes
		// can reach it while DownloadThread runs; because it is not cancelable, it stays up until
		// code dismisses it.
		ProgressDialog downloadDialog = new ProgressDialog(this);

		downloadDialog.setTitle("正在下载:" + downloadName);
		downloadDialog.setMessage("请稍候...");
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setCancelable(false);
		downloadDialog.setIndeterminate(false);
		Midlet.downloadDialog = downloadDialog;

		downloadDialog.show();
		DownloadThread updater = new DownloadThread(this, downloadName);
		updater.start();
	}

	/**
	 * Set to 1 in landscape and to 0 for any other orientation; while it is 0, onResume skips
	 * resuming input and leaves that to the next landscape change.
	 */
	public byte orientationFlag = 1;
	ProgressDialog waitDialog = null;

	public final void dismissWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
	}

	public final void showWaitDialog() {
		// The dialog is built once and reused; dismissWaitDialog hides it but keeps it for the
		// next show.
		if (this.waitDialog == null) {
			this.waitDialog = new ProgressDialog(this);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setTitle("提示");
			waitDialog.setMessage("等待连接服务器");
			waitDialog.setMax(100);
			waitDialog.setProgress(0);
			waitDialog.setIndeterminate(false);
		}
		waitDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("COSMOS", "COSMOS:onActivityResult");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int ori = newConfig.orientation;
		Log.v("COSMOS", "COSMOS:onConfigurationChanged:" + ori);

		super.onConfigurationChanged(newConfig);

		// Landscape resets GameView.phase to 1 with a 1500 ms timer; input resumes here only when
		// coming back from a non-landscape configuration, which covers the resume that onResume
		// skipped.
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			GameView.phase = 1;
			GameView.phaseTimer = 1500l;

			if (orientationFlag == 0) {
				orientationFlag = 1;
				Log.v("COSMOS", "COSMOS:onResume real2");

				InputHandler.onResume(gameView);
			}
		} else {
			orientationFlag = 0;
		}
		gameManager.onConfigChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("COSMOS", "onCreate");
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		// Only the first creation in the process installs the crash handler, creates
		// messageHandler, reads device data and sets the content view; a later onCreate skips all
		// of that and only builds a fresh DorrevikSdk.
		if (instance == null) {
			instance = this;
			Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(
					this));
			messageHandler = new MidletHandler(this);

			GameView.updatePeakMemory();
			try {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String IMSI = tm.getSubscriberId();
				String PhoneNumber = tm.getLine1Number();
				String newDeviceId = tm.getDeviceId();
				// A null device ID or line number keeps AggroManager's previous values, and imei
				// falls back to the string "imei"; any exception in this block is swallowed.
				if (newDeviceId != null)
					AggroManager.deviceId = newDeviceId;
				if (PhoneNumber != null)
					AggroManager.deviceModel = PhoneNumber;
				imei = newDeviceId;
				if (imei == null) {
					imei = "imei";
				}
				GeneralUtils.encodedKeyA = "YOUR_APP_KEY";
			} catch (Exception ee) {
			}

			gameView = new GameView(this);

			setContentView(gameView);
		}
		gameManager = new DorrevikSdk(0, this);
		// The SDK wrapper is driven in the fixed order init, onCreate, afterCreate.
		gameManager.init();
		gameManager.onCreate();
		gameManager.afterCreate();
	}

	@Override
	protected void onDestroy() {
		System.out.println("ON DESTORY SEND_LOGOUT");
		super.onDestroy();
		// Progress is written with SaveManager.updateSave(256) only when no loading screen is
		// active and a hero exists, and this happens before uploadSave runs.
		if (LoadingScreen.loadingActive == 0) {
			if (BattleUnit.hero != null) {
				SaveManager.updateSave(256);
			}
		}
		AggroManager.sendCheckState();
		System.out.println("ON DESTORY Send_UploadSave");
		AggroManager.uploadSave();
		GeneralUtils.logIfEnabled(4, "midlet onDestroy");
		SoundPlayer.pauseAll(2);
		SoundPlayer.pauseAll(0);
		SoundPlayer.pauseAll(3);

		// Sound and the game thread stop before the connection closes; killProcess ends the
		// process, so no code can run after it.
		gameView.gameThread.paused = true;
		gameView.gameThread.shutdown();

		AggroManager.gameChannel.close();
		AggroManager.disconnect();
		System.out.println("ON DESTORY SPPlatform");
		gameManager.onDestroy();

		System.out.println("ON DESTORY killProcess-1");
		System.out.println("ON DESTORY killProcess-2");
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onPause() {

		Log.v("COSMOS", "COSMOS:onPause");
		GeneralUtils.logIfEnabled(4, "midlet onPause");
		super.onPause();

		GameView in = gameView;

		GeneralUtils.logIfEnabled(4, "NXMain Pause");
		// A second pause without a reset to 0 returns here, so the sound pause and mode switch run
		// at most once per reset.
		if (Midlet.paused == 1) {
			return;
		}
		Midlet.paused = 1;

		if (in.gameThread != null && in.gameThread.paused == false) {
			GeneralUtils.logIfEnabled(4, "NXMain Pause-2");
			in.gameThread.paused = true;
			SoundPlayer.pauseAll(2);
			SoundPlayer.pauseAll(0);
			SoundPlayer.pauseAll(3);
			// Switching dataCache to MODE_ABC happens only when the game thread was running and
			// unpaused.
			GameConfig.dataCache.setMode(KeyHandler.MODE_ABC);
		}
		gameManager.onPause();
		System.out.println("外部事件开始");

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v("COSMOS", "onStop");
		GameView in = gameView;

		gameManager.isExitSupported();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.v("COSMOS", "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("COSMOS", "COSMOS:onResume");
		GeneralUtils.logIfEnabled(4, "midlet onResume");
		// Input resumes here only in landscape; otherwise onConfigurationChanged resumes it once
		// landscape arrives.
		if (orientationFlag == 1) {
			Log.v("COSMOS", "COSMOS:onResume real");
			InputHandler.onResume(gameView);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.v("COSMOS", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v("COSMOS", "COSMOS:onStart");
		GeneralUtils.logIfEnabled(4, "midlet onStart");
	}

	@Override
	protected void onStop() {
		GeneralUtils.logIfEnabled(4, "midlet onStop");
		Log.v("COSMOS", "COSMOS:onStop");
		GameView in = gameView;

		gameManager.isPaySupported();

		super.onStop();
	}

	public static String statusText = "";

	public static DorrevikSdk gameManager = null;
	
	/**
	 * Null until the first onCreate, so sendMessage and sendMessageWithObject fail if they are
	 * called earlier.
	 */
	public static Handler messageHandler = null;

	/**
	 * Set from the telephony device ID in onCreate, or to "imei" when none is returned.
	 */
	public static String imei = "";
}
