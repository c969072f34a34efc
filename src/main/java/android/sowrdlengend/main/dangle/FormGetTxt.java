/*
 * An activity that shows a one-line text field and a submit button. Everything about it comes from
 * the launch intent's extras: the layout resource, the hint, the initial text and the input type.
 * Callers set the static cursorPosition before starting it. The submit button hands control to a
 * SubmitTextListener built around this activity.
 */
package android.sowrdlengend.main.dangle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

public class FormGetTxt extends Activity {
	public static String layoutIdExtra = "layoutID";
	public static String hintExtra = "hintDefault";
	public static String textExtra = "txtDefault";
	public static String inputTypeExtra = "inputType";
	public static MessageListener inputCallback = null;
	public static int cursorPosition = 0;

	FormGetTxt instance = null;

	EditText editText = null;

	Button confirmButton = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing layout extra falls back to 0, and setContentView cannot inflate that, so
		// callers must always supply a real layout ID.
		int layoutID = intent.getIntExtra(layoutIdExtra, 0);
		this.setContentView(layoutID);
		editText = (EditText) findViewById(R.id.text_edit);
		confirmButton = (Button) findViewById(R.id.submit_btn);

		editText.setHint(intent.getStringExtra(hintExtra));
		editText.setText(intent.getStringExtra(textExtra));
		editText.setMaxLines(1);
		editText.setInputType(intent.getIntExtra(inputTypeExtra, 0));
		// The caret index must be no larger than the initial text's length, or setSelection
		// throws.
		editText.setSelection(cursorPosition);

		this.instance = this;
		confirmButton.setOnClickListener(new SubmitTextListener(this));
	}
}
