/*
 * Multi-step dialog for recovering a password. One content view holds separate layers for the
 * account name, a no-verification notice, method choice, phone code or security question
 * verification, a new password and a completion summary, and currentLayer tracks the one shown.
 * Each step validates input locally, sets a busy flag, shows the loading dialog and sends an
 * ApiRequest. The matching callback in this package then dismisses the progress, switches the
 * layer and clears the flag. switchLayer and goBack move forward and back with slide animations,
 * setCurrentLayer keeps the five-part step indicator in line, and the result leaves as messages on
 * the handler passed in.
 */
package com.dorrevik.ui.login;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevik.CallbackListener;
import android.sowrdlengend.main.dangle.R;
import com.dorrevik.api.ApiRequest;
import com.dorrevik.api.ApiUris;
import com.dorrevik.to.UserTO;
import com.dorrevik.util.Util;
import com.dorrevik.widget.ClearButtonWatcher;
import com.dorrevik.widget.DigitsWatcher;
import com.dorrevik.widget.OnSwitchListener;
import com.dorrevik.widget.SlipSwitch;
import com.dorrevik.widget.base.BaseDialog;
import com.dorrevik.widget.loading.LoadingDialog;

/**
 * Also listens to clicks on its buttons and to the show-password switch. Its fields are
 * package-visible so the callbacks in this package can update them.
 */
public final class RetrievePasswordDialog extends BaseDialog implements View.OnClickListener, OnSwitchListener {
    Activity activity;
    private View contentView;
    private Handler handler;
    private Handler callbackHandler;
    private LayoutInflater inflater;
    /**
     * Five step indicator views, filled in the constructor from consecutive ids and coloured by
     * showStep.
     */
    private View[] stepViews = new View[5];
    private View backButton;
    View errorLayer;
    private TextView errorMessage;
    private View errorExit;
    /**
     * Starts as accountLayer and must always hold a layer, since switchLayer and goBack animate
     * and hide it without a null check.
     */
    View currentLayer;             // 当前层
    View accountLayer;             // 输入用户名层
    EditText accountInput;         // 用户名输入框
    private View accountDelete;            // 用户名删除按钮
    private View accountNext;              // 用户名输入完毕，开始检索(下一步)按钮
    private View selectNameButton;         // 按钮，弹出您的账号对话框
    View noVerifyLayer;            // 该账号未绑定验证方式层
    TextView noVerifyMessage;      // 该账号未绑定验证方式的消息
    private View backToLogin;              // 该账号未绑定验证方式-返回登录页面按钮
    View selectMethodLayer;        // 选择验证方式层
    private View byQuestionButton;         // 通过密保问题验证按钮
    private View byPhoneButton;            // 通过手机验证按钮
    View phoneLayer;               // 手机验证层
    private EditText phoneInput;           // 输入手机号码的EditText
    private EditText codeInput;            // 输入验证码的EditText
    TextView getCodeButton;        // 获取验证码按钮
    private View phoneNext;                // 手机验证-下一步按钮
    View questionLayer;            // 密码问题验证层
    TextView questionText;         // 问题
    EditText answerInput;          // 回答框
    private View answerNext;               // 下一步按钮
    String question1Text;          // 问题1的内容
    DigitsWatcher digitsFilter;    // 回答框可输入字符的限制
    View passwordLayer;            // 重设密码层
    private SlipSwitch passwordSwitch;     // 开关(显密)
    private EditText passwordInput;        // 密码框
    private EditText passwordAgainInput;   // 再次输入框
    private View passwordNext;             // 密码重设-下一步按钮
    View completeLayer;            // 完成重置层
    TextView completeName;         // 用户名
    TextView completePassword;     // 新密码
    TextView completePhone;        // 绑定的手机号码
    private View finishButton;             // 完成按钮
    /**
     * Created here, so it is not null at construction. The name given to the constructor is stored
     * first, and the account lookup fills in userId, phone and question.
     */
    UserTO userInfo = new UserTO();
    /**
     * Time of the most recent showError call. It is refreshed on every error, while errorTimer,
     * once created, is reused.
     */
    long errorTime;
    ErrorTimer errorTimer;
    private boolean finished;
    private LoadingDialog progressDialog;           // 进度条
    /**
     * Busy flags: each is set just before its request is sent and makes a repeat request return
     * early. The account, reset, answer and code flags are cleared by their callbacks on success
     * and failure alike.
     */
    boolean accountChecking;       // 是否正处于帐号验证中
    boolean resetting;             // 是否正处于重设密码中
    boolean checkingAnswer = false;
    boolean sendingCode = false;
    boolean checkingCode = false;
    CallbackListener listener;
    /**
     * Set by the account lookup when the user has both a phone and a question. goBack then returns
     * from a verification layer to method choice instead of the account layer.
     */
    boolean hasMultipleMethods;

    /**
     * Inflates the layout, finds each layer's views and wires their listeners. The account layer
     * starts as current with the given name pre-filled, and handler receives the final result
     * messages.
     */
    public RetrievePasswordDialog(Activity context, int theme, CallbackListener listener,
            Handler handler, String name) {
        super(context, theme);
        activity = context;
        this.listener = listener;
        this.handler = handler;
        userInfo.name = name;
        inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.dcn_retrieve_password_main, null);
        setContentView(contentView);
        backButton = contentView.findViewById(R.id.dcn_back);
        backButton.setOnClickListener(this);
        for (int i = 0; i < stepViews.length; i++) {
            // Relies on the ids from dcn_step_1 onward being five consecutive integers in R.
            stepViews[i] = contentView.findViewById(R.id.dcn_step_1 + i);
        }
        errorLayer = contentView.findViewById(R.id.dcn_error_layer);
        errorMessage = (TextView) contentView.findViewById(R.id.dcn_error_message);
        errorExit = contentView.findViewById(R.id.dcn_error_exit);
        errorExit.setOnClickListener(this);
        // 待填用户名的输入层部分
        accountLayer = contentView.findViewById(R.id.dcn_input_account);
        currentLayer = accountLayer;
        accountInput = (EditText) accountLayer.findViewById(R.id.dcn_name);
        accountDelete = accountLayer.findViewById(R.id.dcn_delete);
        accountDelete.setOnClickListener(this);
        accountNext = accountLayer.findViewById(R.id.dcn_next_step);
        accountNext.setOnClickListener(this);
        selectNameButton = accountLayer.findViewById(R.id.dcn_select_name);
        selectNameButton.setOnClickListener(this);
        accountInput.addTextChangedListener(new ClearButtonWatcher(accountInput, accountDelete));
        accountInput.setOnEditorActionListener(new AccountEditorActionListener(this));
        // Pre-fills the account name and puts the cursor after it; the same steps run when a name
        // is picked from the account list.
        accountInput.setText(userInfo.name);
        if (accountInput.getText() != null) {
            Editable etext = accountInput.getText();
            if (etext instanceof Spannable) {
                Selection.setSelection((Spannable)etext, etext.length());
            }
        }
        // 该账号未绑定验证方式部分
        noVerifyLayer = contentView.findViewById(R.id.dcn_no_verify);
        noVerifyMessage = (TextView) noVerifyLayer.findViewById(R.id.dcn_message);
        backToLogin = noVerifyLayer.findViewById(R.id.dcn_back_to_login);
        backToLogin.setOnClickListener(this);
        // 选择验证方式层
        selectMethodLayer = contentView.findViewById(R.id.dcn_select_method);
        byQuestionButton = selectMethodLayer.findViewById(R.id.dcn_by_question);
        byQuestionButton.setOnClickListener(this);
        byPhoneButton = selectMethodLayer.findViewById(R.id.dcn_by_phone);
        byPhoneButton.setOnClickListener(this);
        // 获取验证码层
        phoneLayer = contentView.findViewById(R.id.dcn_method_phone);
        phoneInput = (EditText) phoneLayer.findViewById(R.id.dcn_phone_number);
        phoneInput.addTextChangedListener(new ClearButtonWatcher(phoneInput,
                phoneLayer.findViewById(R.id.dcn_delete_phone_number)));
        codeInput = (EditText) phoneLayer.findViewById(R.id.dcn_code);
        codeInput.addTextChangedListener(new ClearButtonWatcher(codeInput,
                phoneLayer.findViewById(R.id.dcn_delete_code)));
        getCodeButton = (TextView) phoneLayer.findViewById(R.id.dcn_get_code);
        getCodeButton.setOnClickListener(this);
        phoneNext = phoneLayer.findViewById(R.id.dcn_next_step);
        phoneNext.setOnClickListener(this);
        codeInput.setOnEditorActionListener(new PhoneEditorActionListener(this));
        // 为安全提供的问题层
        questionLayer = contentView.findViewById(R.id.dcn_method_question);
        questionText = (TextView) questionLayer.findViewById(R.id.dcn_ask);
        answerInput = (EditText) questionLayer.findViewById(R.id.dcn_answer);
        answerInput.addTextChangedListener(new ClearButtonWatcher(answerInput,
                questionLayer.findViewById(R.id.dcn_delete_answer)));
        answerNext = questionLayer.findViewById(R.id.dcn_next_step);
        answerNext.setOnClickListener(this);
        answerInput.setOnEditorActionListener(new AnswerEditorActionListener(this));
        question1Text = context.getString(R.string.dcn_question_1);
        digitsFilter = new DigitsWatcher(answerInput,
                context.getString(R.string.dcn_register_password_digits));
        // 设置新密码层
        passwordLayer = contentView.findViewById(R.id.dcn_new_password);
        passwordSwitch = (SlipSwitch) passwordLayer.findViewById(R.id.dcn_password_switch);
        passwordSwitch.setOnSwitchListener(this);
        passwordInput = (EditText) passwordLayer.findViewById(R.id.dcn_password);
        passwordInput.addTextChangedListener(new ClearButtonWatcher(passwordInput,
                passwordLayer.findViewById(R.id.dcn_delete_new_password)));
        Spannable text = new SpannableString(context.getString(R.string.dcn_enter_new_password));
        // Characters from index 6 to the end of the hint are drawn at 80% size, so the hint string
        // must be at least six characters long or setSpan throws.
        text.setSpan(new RelativeSizeSpan(0.8f), 6, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        passwordInput.setHint(text);
        passwordAgainInput = (EditText) passwordLayer.findViewById(R.id.dcn_password_again);
        passwordAgainInput.addTextChangedListener(new ClearButtonWatcher(passwordAgainInput,
                passwordLayer.findViewById(R.id.dcn_delete_password_again)));
        passwordNext = passwordLayer.findViewById(R.id.dcn_next_step);
        passwordNext.setOnClickListener(this);
        passwordAgainInput.setOnEditorActionListener(new PasswordEditorActionListener(this));
        // 完成重置层
        completeLayer = contentView.findViewById(R.id.dcn_complete);
        completeName = (TextView) completeLayer.findViewById(R.id.dcn_name);
        completePassword = (TextView) completeLayer.findViewById(R.id.dcn_password);
        completePhone = (TextView) completeLayer.findViewById(R.id.dcn_phone_number);
        finishButton = completeLayer.findViewById(R.id.dcn_finish);
        finishButton.setOnClickListener(this);
        // Messages from AccountSelectDialog arrive on this handler and fill the account field.
        callbackHandler = new Handler(new AccountFillCallback(this));
        setBackHandler(new RetrieveBackHandler(this));
    }

    /**
     * Highlights the first currentStep indicators and resets the rest, with the first and last
     * indicators using their own end drawables. For example, showStep(3) gives focus_1, focus_2,
     * focus_2, then bg_2, bg_3. A value above five changes nothing, and zero or less resets all of
     * them.
     */
    private void showStep(int currentStep) {
        if (currentStep <= stepViews.length) {
            for (int i = 0; i < stepViews.length; i++) {
                if (i < currentStep) {
                    if (i == 0) {
                        stepViews[i].setBackgroundResource(R.drawable.dcn_step_focus_1);
                    } else if (i == stepViews.length - 1) {
                        stepViews[i].setBackgroundResource(R.drawable.dcn_step_focus_3);
                    } else {
                        stepViews[i].setBackgroundResource(R.drawable.dcn_step_focus_2);
                    }
                } else {
                    if (i == 0) {
                        stepViews[i].setBackgroundResource(R.drawable.dcn_step_bg_1);
                    } else if (i == stepViews.length - 1) {
                        stepViews[i].setBackgroundResource(R.drawable.dcn_step_bg_3);
                    } else {
                        stepViews[i].setBackgroundResource(R.drawable.dcn_step_bg_2);
                    }
                }
            }
        }
    }

    /**
     * 显示提示性信息进度条
     * 
     * @param tip 提示性信息
     */
    private void showProgress(String tip) {
        // Reuses one LoadingDialog, created on first use, and only updates its message when it is
        // already showing.
        if (!finished) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(activity);
            }
            progressDialog.setMessage(tip);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * 检查用户名在服务器上是否存在
     */
    final void checkAccount() {
        // Does nothing when finished or when Util.checkNet reports no network. An empty name shows
        // a warning instead of sending a request.
        if (!finished && Util.checkNet(activity)) {
            String acc = accountInput.getText().toString();
            if (TextUtils.isEmpty(acc)) {
                showError(activity.getString(R.string.dcn_no_name_warning));
            } else {
                // accountChecking blocks a second lookup until AccountCheckCallback clears it on
                // success or failure.
                if (!finished && !accountChecking) {
                    accountChecking = true;
                    Uri uri = ApiUris.accountCheckUri(acc);
                    showProgress(activity.getString(R.string.dcn_check_account_progress));
                    new ApiRequest(uri, new AccountCheckCallback(this, acc)).execute();
                }
            }
        }
    }

    /**
     * Maps each layer to its step: account 1, method choice or no-verification 2, phone or
     * question 3, new password 4, completion 5. Any other view is stored without changing the
     * indicator.
     */
    private void setCurrentLayer(View layer) {
        currentLayer = layer;
        if (currentLayer == accountLayer) {
            showStep(1);
        } else if (currentLayer == selectMethodLayer || currentLayer == noVerifyLayer) {
            showStep(2);
        } else if (currentLayer == phoneLayer || currentLayer == questionLayer) {
            showStep(3);
        } else if (currentLayer == passwordLayer) {
            showStep(4);
        } else if (currentLayer == completeLayer) {
            showStep(5);
        }
    }

    /**
     * Util.showTokenError may handle the message itself, and when it returns true the error bar is
     * not shown. Otherwise the message goes to the error layer, errorTime is stamped, and an
     * ErrorTimer is created and started only if none exists yet.
     */
    void showError(final String error) {
        if (Util.showTokenError(activity, error)) {
            return;
        }
        errorLayer.setVisibility(View.VISIBLE);
        errorMessage.setText(error);
        errorTime = System.currentTimeMillis();
        if (errorTimer == null) {
            errorTimer = new ErrorTimer(this);
            errorTimer.start();
        }
    }

    /**
     * Does nothing when the loading dialog was never created or is already hidden, so every
     * callback can call it unconditionally.
     */
    public final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    final void checkAnswer() {
        if (finished) {
            return;
        }
        if (checkingAnswer) {
            return;
        }
        // Sends the typed answer with userId and no code. userId comes from the account lookup, so
        // that lookup must have succeeded first. checkingAnswer stays set until
        // SecurityAnswerCallback returns.
        String answer = answerInput.getText().toString();
        if (TextUtils.isEmpty(answer)) {
            showError(activity.getString(R.string.dcn_no_question_warning));
        } else {
            checkingAnswer = true;
            showProgress(activity.getString(R.string.dcn_checking_answer_progress));
            Uri uri = ApiUris.verifyUri(userInfo.userId, answer, null);
            new ApiRequest(uri, new SecurityAnswerCallback(this)).execute();
        }
    }

    final void checkCode() {
        if (finished) {
            return;
        }
        if (checkingCode) {
            return;
        }
        String code = codeInput.getText().toString();
        if (TextUtils.isEmpty(code)) {
            showError(activity.getString(R.string.dcn_no_code_warning));
        } else {
            // The code must be exactly six characters; for example, "12345" gets the wrong-code
            // warning and no request is sent.
            if (code.length() != 6) {
                showError(activity.getString(R.string.dcn_wrong_code_warning));
            } else {
                checkingCode = true;
                showProgress(activity.getString(R.string.dcn_checking_answer_progress));
                // Sent with a null answer, the mirror of checkAnswer's request.
                Uri uri = ApiUris.verifyUri(userInfo.userId, null, code);
                new ApiRequest(uri, new CodeVerifyCallback(this)).execute();
            }
        }
    }

    final void resetPassword() {
        if (finished) {
            return;
        }
        if (resetting) {
            return;
        }
        String password = passwordInput.getText().toString();
        String again = passwordAgainInput.getText().toString();
        // Checks in order: an empty password, a length outside 6 to 16 inclusive, then a missing
        // or different confirmation; the first failure shows its warning. For example, "abc12"
        // fails on length, while "abc123" with a matching copy is sent.
        if (TextUtils.isEmpty(password)) {
            showError(activity.getString(R.string.dcn_no_password_warning));
        } else if (password.length() < 6 || password.length() > 16) {
            showError(activity.getString(R.string.dcn_password_length_warning));
        } else if (TextUtils.isEmpty(again) || !again.equals(password)) {
            showError(activity.getString(R.string.dcn_two_password_not_same_warning));
        } else {
            resetting = true;
            showProgress(activity.getString(R.string.dcn_resetting_progress));
            // The reset is keyed by the lookup's userId; ResetPasswordCallback keeps the plain
            // password so it can show and store it.
            Uri uri = ApiUris.resetPasswordUri(userInfo.userId, password);
            new ApiRequest(uri, new ResetPasswordCallback(this, password)).execute();
        }
    }

    /**
     * 收起软键盘并切换回上一层；完成层时关闭对话框
     * 
     * @return 是否已切换到上一层
     */
    final boolean goBack() {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method is active and some view has focus, since
        // the focused view supplies the window token.
        if (imm.isActive() && getWindow().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Back targets: no-verification and method choice return to the account layer. Phone and
        // question go to method choice when hasMultipleMethods is set, and to the account layer
        // otherwise. The account and password layers have no target and return false. The
        // completion layer dismisses the dialog and also returns false.
        View previous = null;
        if (currentLayer == noVerifyLayer) {
            previous = accountLayer;
        } else if (currentLayer == selectMethodLayer) {
            previous = accountLayer;
        } else if (currentLayer != phoneLayer && currentLayer != questionLayer) {
            if (currentLayer == completeLayer) {
                dismiss();
            }
        } else if (hasMultipleMethods) {
            previous = selectMethodLayer;
        } else {
            previous = accountLayer;
        }
        if (previous == null) {
            return false;
        }
        // Slides the opposite way from switchLayer: out to the right and in from the left.
        currentLayer.startAnimation(AnimationUtils.loadAnimation(activity,
                R.anim.dcn_to_right));
        currentLayer.setVisibility(View.GONE);
        previous.startAnimation(AnimationUtils.loadAnimation(activity,
                R.anim.dcn_from_left));
        previous.setVisibility(View.VISIBLE);
        setCurrentLayer(previous);
        return true;
    }

    /**
     * 切换层的显示，并默认将上一层的隐藏
     * 
     * @param layer 要显示，并置为currentLayer的layer
     */
    public final void switchLayer(View layer) {
        // Switching to the current layer does nothing, so no animation plays and the step
        // indicator is left as it is.
        if (currentLayer != layer) {
            currentLayer.startAnimation(AnimationUtils.loadAnimation(activity,
                    R.anim.dcn_to_left));
            currentLayer.setVisibility(View.GONE);
            layer.startAnimation(AnimationUtils.loadAnimation(activity,
                    R.anim.dcn_from_right));
            layer.setVisibility(View.VISIBLE);
            setCurrentLayer(layer);
        }

    }

    @Override
    public final void onSwitchChanged(SlipSwitch v, boolean isSwitchOn) {
        // On shows both password fields as plain text, and off masks them. A focused field then
        // has its cursor placed at the end of its text.
        if (v == passwordSwitch) {
            if (isSwitchOn) {
                passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                passwordAgainInput.setTransformationMethod(HideReturnsTransformationMethod
                        .getInstance());
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordAgainInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            if (passwordInput.isFocused()) {
                Editable etext = passwordInput.getText();
                if (etext instanceof Spannable) {
                    Selection.setSelection((Spannable) etext, etext.length());
                }
            }
            if (passwordAgainInput.isFocused()) {
                Editable etext = passwordAgainInput.getText();
                if (etext instanceof Spannable) {
                    Selection.setSelection((Spannable) etext, etext.length());
                }
            }
        }
    }

    @Override
    public final void onClick(View v) {
        // Taps that Util.isFastDoubleClick reports as too quick are dropped before any button is
        // handled.
        if (Util.isFastDoubleClick()) {
            return;
        }
        if (v == backButton) {
            // Back on the completion layer hands userInfo, now holding the new password, to the
            // caller's handler as message 100014 and closes the dialog. On any other layer the
            // dialog's back handling runs.
            if (currentLayer == completeLayer) {
                handler.obtainMessage(100014, userInfo)
                        .sendToTarget();
                dismiss();
            } else {
                onBackPressed();
            }
        } else if (v == accountDelete) {
            accountInput.setText("");
        } else if (v == selectNameButton) {
            AccountSelectDialog akselect = new AccountSelectDialog(activity,
                    R.style.dcn_dialog_login, callbackHandler);
            akselect.show();
            // The window size is applied after show(), using Util.getInt values for 460 and 480.
            WindowManager.LayoutParams params = akselect.getWindow().getAttributes();
            params.width = Util.getInt(activity, 460);
            params.height = Util.getInt(activity, 480);
            akselect.getWindow().setAttributes(params);
        } else if (v == accountNext) {
            checkAccount();
        } else if (v == byQuestionButton) {
            switchLayer(questionLayer);
        } else if (v == byPhoneButton) {
            switchLayer(phoneLayer);
        } else if (v == answerNext) {
            checkAnswer();
        } else if (v == getCodeButton) {
            // Sending a code repeats the step guards inline: finished, then sendingCode, then an
            // empty number or one that Util.isPhone rejects, before the request is sent.
            if (finished) {
                return;
            }
            if (sendingCode) {
                return;
            }
            String num = phoneInput.getText().toString();
            if (TextUtils.isEmpty(num)) {
                showError(activity.getString(R.string.dcn_no_phone_num_warning));
            } else {
                if (!Util.isPhone(num)) {
                    showError(activity.getString(R.string.dcn_wrong_phone_num_warning));
                } else {
                    sendingCode = true;
                    showProgress(activity.getString(R.string.dcn_sending_code_progress));
                    Uri uri = ApiUris.sendCodeUri(userInfo.userId, num);
                    new ApiRequest(uri, new SendCodeCallback(this)).execute();
                }
            }
        } else if (v == phoneNext) {
            checkCode();
        } else if (v == passwordNext) {
            resetPassword();
        } else if (v == finishButton) {
            // Finish reports userInfo as message 100013 before closing.
            handler.obtainMessage(100013, userInfo)
                    .sendToTarget();
            dismiss();
        } else if (v == backToLogin) {
            dismiss();
        } else if (v == errorExit) {
            errorLayer.setVisibility(View.GONE);
            errorTimer.cancel();
        }
    }

}
