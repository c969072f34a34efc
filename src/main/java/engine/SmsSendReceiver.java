/*
 * Handles the result broadcast of an SMS send: it logs success or failure and, when target is set,
 * records the outcome on it as an SmsOrder.
 */
package engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class SmsSendReceiver extends BroadcastReceiver {
    /**
     * Cast to SmsOrder on each result; while null, only the log line is written.
     */
    public Object target = null;

    public SmsSendReceiver(Object target) {
        this.target = null;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Result code -1 is Activity.RESULT_OK and sets sendResult 1; any other code sets 2. Both
        // finish with state 4, and target must be an SmsOrder.
        switch (getResultCode()) {
            case -1:
                if (this.target != null) {
                    SmsOrder task = (SmsOrder) this.target;
                    task.sendResult = 1;
                    task.state = 4;
                }
                Log.v("SMS", "发送成功");
                break;
            default:
                if (this.target != null) {
                    SmsOrder task = (SmsOrder) this.target;
                    task.sendResult = 2;
                    task.state = 4;
                }
                Log.v("SMS", "发送失败");
                break;
        }
    }
}
