/*
 * Drives the retrieve-password dialog through its layers: account, method choice, phone code or
 * security question, new password, completion. The dialog starts with a name and sends its result
 * through a Handler into sent. Every click first lets the main looper's clock run past the
 * dialog's double-click guard, then runs the queued work so that service answers land before the
 * asserts.
 */
package com.dorrevik.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.sowrdlengend.main.dangle.R;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevik.CallbackListener;
import com.dorrevik.api.AccountService;
import com.dorrevik.to.UserTO;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The retrieve-password wizard against the platform's account service. */
@RunWith(RobolectricTestRunner.class)
public class RetrievePasswordDialogTest {
    private Activity activity;
    /**
     * Each message is copied with Message.obtain, because the looper recycles the original once
     * the callback returns.
     */
    private final List<Message> sent = new ArrayList<Message>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the dialog has a live
        // window to show on.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private RetrievePasswordDialog open(String name) {
        // The callback returns true from add, which marks every message as handled.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> sent.add(Message.obtain(msg)));
        RetrievePasswordDialog dialog = new RetrievePasswordDialog(activity, R.style.dcn_dialog_login,
                new CallbackListener(), handler, name);
        dialog.show();
        return dialog;
    }

    /** Clicks after the double-click guard has passed, then lets the answer arrive. */
    private static void click(View layer, int id) {
        // Advancing the paused looper by a second lets the guard time pass, so the click counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layer.findViewById(id).performClick();
        // Runs what the click posted, so the next layer or error is in place when the call
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View layer, int id, String text) {
        ((EditText) layer.findViewById(id)).setText(text);
    }

    @Test
    public void phoneRouteRefusesAWrongCodeAndSetsTheNewPassword() {
        String phone = "13912345601";
        AccountService.addAccount("walker", "oldpass1", "Walker", phone, "您最喜欢的颜色是?", "蓝色");
        RetrievePasswordDialog d = open("walker");

        click(d.accountLayer, R.id.dcn_next_step);
        assertSame(d.selectMethodLayer, d.currentLayer);
        click(d.selectMethodLayer, R.id.dcn_by_phone);
        assertSame(d.phoneLayer, d.currentLayer);

        type(d.phoneLayer, R.id.dcn_phone_number, phone);
        click(d.phoneLayer, R.id.dcn_get_code);
        String code = AccountService.sentCode(phone);
        // Picks a code that can't be the sent one. If "000000" was sent, "111111" is typed
        // instead.
        type(d.phoneLayer, R.id.dcn_code, code.equals("000000") ? "111111" : "000000");
        click(d.phoneLayer, R.id.dcn_next_step);
        // A wrong code keeps the phone layer and shows the error layer instead of moving on.
        assertSame(d.phoneLayer, d.currentLayer);
        assertEquals(View.VISIBLE, d.errorLayer.getVisibility());
        assertEquals("验证码错误",
                ((TextView) d.errorLayer.findViewById(R.id.dcn_error_message)).getText().toString());

        type(d.phoneLayer, R.id.dcn_code, code);
        click(d.phoneLayer, R.id.dcn_next_step);
        assertSame(d.passwordLayer, d.currentLayer);

        type(d.passwordLayer, R.id.dcn_password, "newpass1");
        type(d.passwordLayer, R.id.dcn_password_again, "newpass1");
        click(d.passwordLayer, R.id.dcn_next_step);
        assertSame(d.completeLayer, d.currentLayer);
        assertEquals("newpass1",
                ((TextView) d.completeLayer.findViewById(R.id.dcn_password)).getText().toString());
        assertEquals(phone,
                ((TextView) d.completeLayer.findViewById(R.id.dcn_phone_number)).getText().toString());

        click(d.completeLayer, R.id.dcn_finish);
        // Finishing sends message 100013 with a UserTO carrying the new password, then closes the
        // dialog.
        assertEquals(100013, sent.get(0).what);
        assertEquals("newpass1", ((UserTO) sent.get(0).obj).password);
        assertFalse(d.isShowing());
    }

    @Test
    public void questionOnlyAccountRefusesAWrongAnswerAndBackLeadsToTheAccountThenCloses() {
        // With no phone number stored, next leads straight to the question layer and skips the
        // method choice.
        AccountService.addAccount("asker", "oldpass1", "Asker", null, "您的小学校名?", "实验小学");
        RetrievePasswordDialog d = open("asker");

        click(d.accountLayer, R.id.dcn_next_step);
        assertSame(d.questionLayer, d.currentLayer);
        assertEquals("您的小学校名?", d.questionText.getText().toString());
        type(d.questionLayer, R.id.dcn_answer, "别的学校");
        click(d.questionLayer, R.id.dcn_next_step);
        assertSame(d.questionLayer, d.currentLayer);
        assertEquals("密保答案错误", ShadowToast.getTextOfLatestToast());

        // The first back steps from the question to the account layer, and a second back on the
        // account layer closes the dialog.
        d.onBackPressed();
        assertSame(d.accountLayer, d.currentLayer);
        d.onBackPressed();
        assertFalse(d.isShowing());
    }
}
