/*
 * Connects the game to the Dorrevik platform SDK through static flags and one SDK object. The
 * constructor only stores the activity, so init must run before login, logout or pay, because
 * those call the SDK object without checking it. The lifecycle methods (resume, onPause,
 * onDestroy) forward to the SDK only after init has created it. LoginListener reports login
 * results back through the static loginState and loginCount. exitGame and sendToMidlet post
 * messages 2 and 4 to Midlet, which come back here as processPending and showObject.
 */
package android.sowrdlengend.main.dangle;

import android.app.Activity;

import com.dorrevik.Dorrevik;

import engine.ObjectList;

public final class DorrevikSdk {

	static final String channelId = "CHANNEL_ID_PLACEHOLDER";

	/**
	 * Set to 0 by the constructor.
	 */
	public int state;

	public static int maxRetries = 5;

	/**
	 * When this is 1, every SDK call here runs; any other value makes those methods only log and
	 * return 1.
	 */
	public static int sdkEnabled = 1;

	public static byte netType = 1;

	public static int payState = 0;

	public static int exitFlag = 0;

	public static int updateFlag = 0;

	public static int initDone = 0;

	public static int loginCount = 0;

	public static int loginDone = 0;

	/**
	 * TableManager.loadTableIndex copies table.bin out of the assets only while this is 0.
	 */
	public static int initStep = 1;

	/**
	 * Login progress: 100 while the dialog is open, 1 after success, 999 after either error, as
	 * set here and by LoginListener.
	 */
	public static int loginState = 0;

	public static int timeoutMs = 30000;

	public static int[] rewardIds = null;

	// crash report address: setting CrashReportUrl of gameconfig.ini
	public static String serverUrl = "";


	Activity activity;

	private Dorrevik sdk;

	final String appId = "APP_ID_PLACEHOLDER";


	final String serverId = "5001";

	final String appKey = "APP_KEY_PLACEHOLDER";

	public static int isExitSupported()
	{
		return 1;
	}

	public static int onConfigChanged() {
		System.out.println("onConfigurationChanged平台sdk");
		return 1;
	}

	/**
	 * Always returns 1, whether or not the SDK was created.
	 */
	public final int init() {
		System.out.println("init初始化平台sdk");
		if (sdkEnabled == 1) {
			initDone = 1;
			sdk = Dorrevik.getInstance(activity, appId, channelId, serverId, appKey);
			sdk.setInitLocation(7);
			sdk.showDorrevikIconAfterLogined(false);
		}
		return 1;
	}

	public static int afterCreate() {
		System.out.println("checkUpdate更新平台sdk");
		return 1;
	}

	public final int resume() {
		System.out.println("onResume平台sdk");
		if (sdkEnabled == 1 && sdk != null) {
			sdk.resume(activity);
		}
		return 1;
	}



	public final int onPause() {
		System.out.println("onPause平台sdk");
		if (sdkEnabled == 1 && sdk != null) {
			sdk.pause();
		}
		return 1;
	}



	public final int onDestroy() {
		System.out.println("onDestory平台sdk");
		if (sdkEnabled == 1 && sdk != null) {
			sdk.destroy();
			// Clearing the reference makes later resume, onPause and onDestroy calls skip the SDK.
			sdk = null;
		}
		return 1;
	}


	public static int onCreate() {
		System.out.println("onCreate平台sdk");
		return 1;
	}

	public static int exitGame(ObjectList data) {

        // Message 2 has no payload and comes back as processPending, which finishes the activity.
        Midlet.instance.sendMessageWithObject(2, 0, null);
		return 1;
	}

	public final void logout() {
		if (sdkEnabled == 1) {
			sdk.logout(activity, new LogoutListener(this));
		}
	}

	public final int login() {
		System.out.println("login-平台sdk");
		if (sdkEnabled == 1  ) {
			// After a successful login, later calls report success at once and do not open the
			// dialog again.
			if (loginCount > 0) {
				loginState = 1;
			} else {
				loginState = 100;
				sdk.openLoginDialog(activity, new LoginListener(this));
			}
		}
		return 1;
	}

	public static int isPaySupported() {
		return 1;
	}

	public final int pay(ObjectList data) {
		System.out.println("pay-平台sdk");
		if (sdkEnabled == 1) {
			// The order is read by position: items[0] is the serial, items[1] is an Integer amount
			// and items[3] is the product name.
			final String productionName = (String) data.items[3];
			final String serialNumber = (String) data.items[0];
			final int roleLevel = ((Integer) data.items[1]).intValue();
			// The amount is divided by 100, so an items[1] of 600 is passed as 6.0.
			sdk.openPaymentDialog(activity, roleLevel / 100f, productionName, serialNumber, new PaymentCallback(this));
		}
		return 1;
	}

	public DorrevikSdk(int sdkType, Activity ac) {
		System.out.println("创建平台环境sdk");
		activity = ac;
		state = 0;
	}

	public static int sendToMidlet(ObjectList object) {
        // Message 4 carries the order, and showObject hands it to pay.
        Midlet.instance.sendMessageWithObject(4, 0, object);
		return 1;
	}

	/**
	 * Runs on the UI thread for message 2, which exitGame posts: ends the game.
	 */
	public final void processPending() {
		activity.finish();
	}

	/**
	 * Runs on the UI thread for message 4, which sendToMidlet posts: opens the payment for the
	 * order in data.
	 */
	public final void showObject(ObjectList data) {
		pay(data);
	}
}
