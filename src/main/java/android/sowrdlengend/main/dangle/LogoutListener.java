package android.sowrdlengend.main.dangle;

import com.dorrevik.CallbackListener;
import com.dorrevik.DorrevikError;

/**
 * No callback here changes any DorrevikSdk flag. loginCount stays above zero after logout, so the
 * next login() skips the dialog.
 */
final class LogoutListener extends CallbackListener {
	final DorrevikSdk owner;

	LogoutListener(DorrevikSdk ownerInstance) {
		owner = ownerInstance;
	}

	@Override
	public final void onError(Error error) {
		String message = error.getMessage();
		System.out.println("SDK LOGOUT错误联系平台技术:" + message);
	}

	@Override
	public final void onLogoutError(DorrevikError error) {
		error.getMErrorCode();
		error.getMErrorMessage();
	}

	@Override
	public final void onLogoutSuccess() {
		return;
	}
}
