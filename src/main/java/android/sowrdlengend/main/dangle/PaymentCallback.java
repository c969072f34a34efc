/*
 * A payment listener for DorrevikSdk: the error handlers read the error details but keep nothing,
 * and a successful payment takes no action.
 */
package android.sowrdlengend.main.dangle;

import com.dorrevik.CallbackListener;
import com.dorrevik.DorrevikError;

final class PaymentCallback extends CallbackListener {
	
	final DorrevikSdk gameManager;
	
	PaymentCallback(DorrevikSdk manager){
		super();
		this.gameManager = manager;
	}

	@Override
	public final void onError(Error arg0) {
		arg0.getMessage();
	}

	@Override
	public final void onPaymentError(DorrevikError arg0, String arg1) {
		arg0.getMErrorCode();
		arg0.getMErrorMessage();
	}

	@Override
	public final void onPaymentSuccess(String arg1) {
	}

}
