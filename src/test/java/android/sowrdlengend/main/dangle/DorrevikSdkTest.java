package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorrevik.Dorrevik;
import com.dorrevik.api.AccountService;
import com.dorrevik.ui.login.LoginDialog;

import engine.ObjectList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in, sign-out and payment through the game's SDK wrapper and the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DorrevikSdkTest {
    private DorrevikSdk sdk;

    @Before
    public void setUp() {
        // These fields are static and keep their values between tests, so each test starts them
        // from 0.
        DorrevikSdk.loginCount = 0;
        DorrevikSdk.loginState = 0;
        sdk = new DorrevikSdk(0, Robolectric.buildActivity(Activity.class).setup().get());
        sdk.init();
    }

    @After
    public void tearDown() {
        sdk.onDestroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * login() sets loginState to 100 at once, before any answer, and the dialog it shows is the
     * latest one.
     */
    private LoginDialog openLogin() {
        sdk.login();
        assertEquals(100, DorrevikSdk.loginState);
        return (LoginDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void signInSetsTheGameAccountFromTheMemberIdAndAfterSignOutLoginOpensNoDialog() {
        String mid = AccountService.addAccount("signer", "pass123", "Signer", null, null, null);
        LoginDialog dialog = openLogin();
        dialog.nameInput.setText("signer");
        dialog.passwordInput.setText("pass123");
        dialog.loginButton.performClick();
        idle();
        assertEquals(1, DorrevikSdk.loginState);
        assertEquals("dl" + mid, AggroManager.idFieldName);
        assertEquals("dlp" + mid, AggroManager.pwdFieldName);
        assertFalse(dialog.isShowing());

        sdk.logout();
        idle();
        // The state is put back to 0 by hand so that the second login's effect shows: it goes
        // straight to 1 and opens no new dialog.
        DorrevikSdk.loginState = 0;
        sdk.login();
        assertEquals(1, DorrevikSdk.loginState);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void closingTheSignInDialogIsALoginError() {
        // Backing out of the dialog without signing in gives loginState 999 and leaves loginCount
        // at 0.
        openLogin().onBackPressed();
        idle();
        assertEquals(999, DorrevikSdk.loginState);
        assertEquals(0, DorrevikSdk.loginCount);
    }

    @Test
    public void paymentOrderReachesThePlatformInYuanAndStaysUnpaid() {
        ObjectList order = new ObjectList();
        // The order list holds the serial, the amount, two names and the address, in that order;
        // an amount of 600 reaches the platform as 6.0.
        order.items = new Object[] {"S-1", Integer.valueOf(600), "60颗水晶", "60颗水晶", "http://127.0.0.1:21089"};
        order.size = 5;
        sdk.showObject(order);
        idle();
        assertEquals(6.0f, Dorrevik.lastAmount, 0f);
        assertEquals("60颗水晶", Dorrevik.lastProductName);
        assertEquals("S-1", Dorrevik.lastSerialNumber);
        assertEquals(0, DorrevikSdk.payState);
    }
}
