/*
 * A connection-waiting screen that only inflates the layout whose resource ID arrives under the
 * extra key FormGetTxt defines.
 */
package android.sowrdlengend.main.dangle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 页面：连接等待界面
 * 
 *
 */
public class FormWaitConn extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int layoutID = intent.getIntExtra(FormGetTxt.layoutIdExtra, 0);
		this.setContentView(layoutID);
	}
}
