package android.sowrdlengend.main.dangle;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the program and plays a step file (see README, "Starting the program"):
 * mvn -q test -Dtest=Play -Dsteps=FILE -Dshots=DIR. Not a test of its own: surefire's default
 * patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class Play {
	@Test
	public void play() throws Exception {
		File shots = new File(System.getProperty("shots", "target/shots"));
		shots.mkdirs();
		Host host = Host.start(Host.PORT);
		host.writeFrame(new File(shots, "00.png"), true);
		System.out.println("step 0: start (first frame) | " + new File(shots, "00.png"));
		int n = 0;
		for (String line : Files.readAllLines(new File(System.getProperty("steps")).toPath(), StandardCharsets.UTF_8)) {
			String[] w = line.trim().split("\\s+", 2);
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			switch (w[0]) {
			case "wait":
				host.waitFrames(Integer.parseInt(w[1]));
				break;
			case "touch":
				String[] xy = w[1].split("[ ,]+");
				touch(MotionEvent.ACTION_DOWN, xy);
				host.waitFrames(2);
				touch(MotionEvent.ACTION_UP, xy);
				break;
			case "key":
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
				Midlet.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				Midlet.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			case "text":
				type(w.length > 1 ? w[1] : "");
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + line);
			}
			host.waitFrames(3);
			n++;
			File png = new File(shots, String.format("%02d.png", n));
			host.writeFrame(png, false);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			String shown = dialog != null && dialog.isShowing() ? " | dialog: " + shadowOf(dialog).getTitle() : "";
			System.out.println("step " + n + ": " + line.trim() + " | " + Host.state() + shown + " | " + png);
		}
		host.stop();
	}

	private static void touch(int action, String[] xy) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
		Midlet.gameView.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Types into the input dialog that is open (TextInputDialog's, or a FormGetTxt) and confirms. */
	private static void type(String text) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null && next.getComponent().getClassName().equals(FormGetTxt.class.getName())) {
			FormGetTxt form = Robolectric.buildActivity(FormGetTxt.class, next).setup().get();
			form.editText.setText(text);
			form.confirmButton.performClick();
			return;
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
