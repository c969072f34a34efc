/*
 * Stand-in for the platform's account service (com.dorrevik), which cannot be had. It runs in the
 * process: it keeps the platform accounts, each with its password, bound phone and security
 * question and answer, and answers every request of ApiUris from them, refusing a wrong password,
 * phone, code or answer. It sends no SMS: the code it would text is kept for sentCode and logged.
 */
package com.dorrevik.api;

import android.net.Uri;
import android.util.Log;

import com.dorrevik.to.ResTO;
import com.dorrevik.to.UserTO;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class AccountService {
    static final String LOGIN = "login";
    static final String CHECK = "check";
    static final String SEND_CODE = "sendcode";
    static final String VERIFY = "verify";
    static final String RESET = "reset";

    /** Codes of a refused request. 102 with the message below is what the dialog knows. */
    static final int WRONG_PASSWORD = 101;
    static final int NO_USER = 102;
    static final int WRONG_PHONE = 103;
    static final int WRONG_ANSWER = 104;
    static final int WRONG_CODE = 105;
    static final int NOT_VERIFIED = 106;

    private static final class Account {
        String userId, name, password, nickname, phone, question, answer;
        /** The code last texted to the phone, until it is used. */
        String code;
        /** Set by a right code or answer; allows one password reset. */
        boolean verified;
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private static int nextId = 10001;
    private static final Random random = new Random();

    static {
        addAccount("player1", "123456", "玩家一号", "13800138000", "您最喜欢的颜色是?", "蓝色");
    }

    private AccountService() {
    }

    /** Opens an account; phone, question and answer may be null. Returns its member id. */
    public static synchronized String addAccount(String name, String password, String nickname,
            String phone, String question, String answer) {
        Account a = new Account();
        a.userId = String.valueOf(nextId++);
        a.name = name;
        a.password = password;
        a.nickname = nickname;
        a.phone = phone;
        a.question = question;
        a.answer = answer;
        accounts.put(a.userId, a);
        return a.userId;
    }

    /** The verification code last texted to this phone, or null. */
    public static synchronized String sentCode(String phone) {
        for (Account a : accounts.values()) {
            if (phone.equals(a.phone)) {
                return a.code;
            }
        }
        return null;
    }

    private static Account byName(String name) {
        for (Account a : accounts.values()) {
            if (a.name.equals(name)) {
                return a;
            }
        }
        return null;
    }

    static synchronized Object answer(Uri uri) throws IOException {
        String request = uri.getLastPathSegment();
        if (LOGIN.equals(request)) {
            Account a = byName(uri.getQueryParameter("name"));
            if (a == null) {
                return new ResTO(NO_USER, "该用户不存在");
            }
            if (!a.password.equals(uri.getQueryParameter("password"))) {
                return new ResTO(WRONG_PASSWORD, "密码错误");
            }
            UserTO user = user(a);
            user.nickname = a.nickname;
            user.password = a.password;
            user.token = UUID.randomUUID().toString();
            return user;
        }
        if (CHECK.equals(request)) {
            Account a = byName(uri.getQueryParameter("name"));
            if (a == null) {
                return new ResTO(NO_USER, "该用户不存在");
            }
            if (a.phone == null && a.question == null) {
                return new ResTO(NO_USER, "该账号未绑定手机,也未设置密保问题,无法找回密码");
            }
            return user(a);
        }
        Account a = accounts.get(uri.getQueryParameter("uid"));
        if (a == null) {
            return new ResTO(NO_USER, "该用户不存在");
        }
        if (SEND_CODE.equals(request)) {
            if (a.phone == null || !a.phone.equals(uri.getQueryParameter("phone"))) {
                return new ResTO(WRONG_PHONE, "该手机号码不是此账号绑定的号码");
            }
            a.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
            Log.i("AccountService", "code for " + a.phone + ": " + a.code);
            return new ResTO();
        }
        if (VERIFY.equals(request)) {
            String answer = uri.getQueryParameter("answer");
            String code = uri.getQueryParameter("code");
            if (answer != null) {
                if (a.answer == null || !a.answer.equals(answer)) {
                    return new ResTO(WRONG_ANSWER, "密保答案错误");
                }
            } else if (a.code == null || !a.code.equals(code)) {
                return new ResTO(WRONG_CODE, "验证码错误");
            }
            a.code = null;
            a.verified = true;
            return new ResTO();
        }
        if (RESET.equals(request)) {
            if (!a.verified) {
                return new ResTO(NOT_VERIFIED, "请先验证手机或密保问题");
            }
            a.password = uri.getQueryParameter("password");
            a.verified = false;
            return new ResTO();
        }
        throw new IOException("unknown request " + uri);
    }

    private static UserTO user(Account a) {
        UserTO user = new UserTO();
        user.userId = a.userId;
        user.name = a.name;
        user.phone = a.phone;
        user.question = a.question;
        return user;
    }
}
