/*
 * Builds a text-entry AlertDialog and stores both the builder and the result callback in static
 * fields. It then posts message code 1 through Midlet's handler, and showBuilder shows the stored
 * builder.
 */
package android.sowrdlengend.main.dangle;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

public final class TextInputDialog {

	public static MessageListener callback = null;

	public static AlertDialog.Builder dialogBuilder = null;
	public static int textLength = 0;

	public static void showBuilder()  {
		dialogBuilder.show();
	}

	public static void createInputDialog(Context context, String prompt, String text, String checkBtnText, final byte pwd, MessageListener inputCallback)
	{
		TextInputDialog.callback = inputCallback;
		EditText passwd = new EditText(context);
		passwd.setText(text);
		// Null text leaves the length at 0, so the caret sits at the start; otherwise it goes
		// after the last character, so "abc" gives 3.
		textLength = 0;
		if(text != null){
			textLength = text.length();
		}
		
		// Only a pwd value of 1 masks the input; any other value shows plain text.
		if(pwd == 1){
			passwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		passwd.setSelection(textLength);
		
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(context);
        
        localBuilder.setTitle(prompt);
        localBuilder.setView(passwd);
        localBuilder.setPositiveButton(checkBtnText, new SendTextClickListener(passwd));
        
        // Each call replaces the previously stored builder, so only the latest dialog can be
        // shown.
        TextInputDialog.dialogBuilder = localBuilder;
        
        Midlet.sendMessage(1);
	}

}
