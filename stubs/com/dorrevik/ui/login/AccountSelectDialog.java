/*
 * Stand-in for a class of the platform SDK (com.dorrevik), which cannot be had: lists the accounts
 * signed in on this device; picking one sends message 100007 with its UserTO to the handler.
 */
package com.dorrevik.ui.login;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorrevik.storage.AccountStorage;
import com.dorrevik.to.UserTO;
import com.dorrevik.widget.base.BaseDialog;

import java.util.ArrayList;
import java.util.List;

final class AccountSelectDialog extends BaseDialog implements AdapterView.OnItemClickListener {
    private final Handler handler;
    private final List<UserTO> accounts;

    AccountSelectDialog(Activity activity, int theme, Handler handler) {
        super(activity, theme);
        this.handler = handler;
        accounts = AccountStorage.getInstance(activity).getAccounts();
        List<String> names = new ArrayList<String>();
        for (UserTO user : accounts) {
            names.add(user.name);
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handler.obtainMessage(100007, accounts.get(position)).sendToTarget();
        dismiss();
    }
}
