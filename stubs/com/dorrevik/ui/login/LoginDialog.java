/*
 * Stand-in for the platform SDK's sign-in screen (com.dorrevik), which cannot be had: account and
 * password, checked by the account service. Success hands the listener the member id, name,
 * nickname and token; closing the dialog is a login error. "Forgot password" opens
 * RetrievePasswordDialog, whose new password comes back into the fields.
 */
package com.dorrevik.ui.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.sowrdlengend.main.dangle.R;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.CallbackListener;
import com.dorrevik.DorrevikError;
import com.dorrevik.android.base.net.RequestCallback;
import com.dorrevik.api.ApiRequest;
import com.dorrevik.api.ApiUris;
import com.dorrevik.storage.AccountStorage;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.UserTO;
import com.dorrevik.widget.base.BaseDialog;

public final class LoginDialog extends BaseDialog implements View.OnClickListener, RequestCallback,
        DialogInterface.OnCancelListener, Handler.Callback {
    private final Activity activity;
    private final CallbackListener listener;
    public final EditText nameInput;
    public final EditText passwordInput;
    public final TextView errorText;
    public final Button loginButton;
    public final TextView forgetButton;

    public LoginDialog(Activity activity, CallbackListener listener) {
        super(activity, R.style.dcn_dialog_login);
        this.activity = activity;
        this.listener = listener;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(24, 24, 24, 24);
        nameInput = new EditText(activity);
        nameInput.setHint("账号");
        nameInput.setSingleLine();
        content.addView(nameInput);
        passwordInput = new EditText(activity);
        passwordInput.setHint("密码");
        passwordInput.setSingleLine();
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(passwordInput);
        errorText = new TextView(activity);
        errorText.setTextColor(Color.RED);
        errorText.setVisibility(View.GONE);
        content.addView(errorText);
        loginButton = new Button(activity);
        loginButton.setText("登录");
        loginButton.setOnClickListener(this);
        content.addView(loginButton);
        forgetButton = new TextView(activity);
        forgetButton.setText("忘记密码?");
        forgetButton.setOnClickListener(this);
        content.addView(forgetButton);
        setContentView(content);
        setOnCancelListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            String name = nameInput.getText().toString();
            String password = passwordInput.getText().toString();
            if (name.length() == 0 || password.length() == 0) {
                showError("请输入账号和密码");
            } else {
                new ApiRequest(ApiUris.loginUri(name, password), this).execute();
            }
        } else if (v == forgetButton) {
            new RetrievePasswordDialog(activity, R.style.dcn_dialog_login, listener,
                    new Handler(Looper.getMainLooper(), this), nameInput.getText().toString()).show();
        }
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess(Object result) {
        ResTO res = (ResTO) result;
        if (res.msg != null || res.code > 0) {
            showError(res.msg);
            return;
        }
        UserTO user = (UserTO) res;
        AccountStorage.getInstance(activity).saveAccount(user);
        dismiss();
        Bundle bundle = new Bundle();
        bundle.putString("dj_mid", user.userId);
        bundle.putString("dj_username", user.name);
        bundle.putString("dj_nickname", user.nickname);
        bundle.putString("dj_token", user.token);
        listener.onLoginSuccess(bundle);
    }

    @Override
    public void onFailure(Throwable error) {
        dismiss();
        listener.onError(new Error(error != null ? error.getMessage() : ""));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        listener.onLoginError(new DorrevikError(DorrevikError.LOGIN_CANCELLED, "用户取消登录"));
    }

    /** 100013 (finish) and 100014 (back) of RetrievePasswordDialog carry the account and its new password. */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 100013 || msg.what == 100014) {
            UserTO user = (UserTO) msg.obj;
            nameInput.setText(user.name);
            passwordInput.setText(user.password);
            return true;
        }
        return false;
    }
}
