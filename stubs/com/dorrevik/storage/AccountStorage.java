/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: the accounts signed in on this
 * device, kept in SharedPreferences in the order they were first used.
 */
package com.dorrevik.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorrevik.to.UserTO;

import java.util.ArrayList;
import java.util.List;

public final class AccountStorage {
    private static AccountStorage instance;
    private final SharedPreferences prefs;

    private AccountStorage(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("dorrevik_accounts",
                Context.MODE_PRIVATE);
    }

    public static synchronized AccountStorage getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStorage(context);
        }
        return instance;
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<String>();
        for (String id : TextUtils.split(prefs.getString("ids", ""), ",")) {
            if (id.length() > 0) {
                ids.add(id);
            }
        }
        return ids;
    }

    public void saveAccount(UserTO user) {
        List<String> ids = ids();
        if (!ids.contains(user.userId)) {
            ids.add(user.userId);
        }
        prefs.edit().putString("ids", TextUtils.join(",", ids))
                .putString("name_" + user.userId, user.name)
                .putString("password_" + user.userId, user.password).apply();
    }

    public List<UserTO> getAccounts() {
        List<UserTO> users = new ArrayList<UserTO>();
        for (String id : ids()) {
            UserTO user = new UserTO();
            user.userId = id;
            user.name = prefs.getString("name_" + id, null);
            user.password = prefs.getString("password_" + id, null);
            users.add(user);
        }
        return users;
    }

    /** Changes the password kept for an account on this device; other ids are left alone. */
    public void updatePassword(String userId, String password) {
        if (ids().contains(userId)) {
            prefs.edit().putString("password_" + userId, password).apply();
        }
    }
}
