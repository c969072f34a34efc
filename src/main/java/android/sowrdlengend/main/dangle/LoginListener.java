package android.sowrdlengend.main.dangle;

import android.os.Bundle;

import com.dorrevik.CallbackListener;
import com.dorrevik.DorrevikError;

/**
 * Turns login dialog results into DorrevikSdk.loginState: 1 on success, 999 on either kind of
 * error.
 */
final class LoginListener extends CallbackListener {
	final DorrevikSdk owner;

	LoginListener(DorrevikSdk ownerInstance) {
		owner = ownerInstance;
	}

	@Override
	public final void onError(Error error) {
		String message = error.getMessage();
		System.out.println("sdk错误，联系平台技术：" + message);
		DorrevikSdk.loginState = 999;
	}

	@Override
	public final void onLoginError(DorrevikError error) {
		error.getMErrorCode();
		error.getMErrorMessage();
		DorrevikSdk.loginState = 999;
	}

	@Override
	public final void onLoginSuccess(Bundle bundle) {
		String mid = bundle.getString("dj_mid");
		String username = bundle.getString("dj_username");
		String nickname = bundle.getString("dj_nickname");
		String token = bundle.getString("dj_token");
		// Both keys come from the platform member id, for example "123" gives "dl123" and
		// "dlp123".
		AggroManager.idFieldName = "dl" + mid;
		AggroManager.pwdFieldName = "dlp" + mid;
		DorrevikSdk.loginState = 1;
		// A nonzero count makes later DorrevikSdk.login calls succeed without opening the dialog.
		DorrevikSdk.loginCount++;
	}
}
