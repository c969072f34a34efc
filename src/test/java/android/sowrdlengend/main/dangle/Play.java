package android.sowrdlengend.main.dangle;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.dorrevik.api.AccountService;
import com.dorrevik.ui.login.LoginDialog;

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
		// -Dport=0 puts the stand-in on a free port (runs side by side) and points the client at it
		Host host = Host.start(Integer.getInteger("port", Host.PORT));
		host.writeFrame(new File(shots, "00.png"), true);
		System.out.println("step 0: start (first frame) | " + Host.state() + " | " + new File(shots, "00.png"));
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
			case "stick":
				// stick X Y DX DY FRAMES: the on-screen stick dragged and held
				String[] s = w[1].split("[ ,]+");
				host.stick(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]), Integer.parseInt(s[3]),
						Integer.parseInt(s[4]));
				break;
			case "key":
				int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
				Midlet.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				Midlet.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			case "text":
				type(w.length > 1 ? w[1] : "");
				break;
			case "dialog":
				// answers the open message dialog: yes presses its positive button, no its negative
				ShadowAlertDialog.getLatestAlertDialog().getButton(w[1].equals("yes") ? AlertDialog.BUTTON_POSITIVE
						: AlertDialog.BUTTON_NEGATIVE).performClick();
				break;
			case "signin":
				String[] np = w[1].split("\\s+");
				signIn(np[0], np[1]);
				break;
			case "tap":
				// a view of the open dialog, a second after the last tap (its double-tap guard)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				view(w[1]).performClick();
				break;
			case "type":
				String[] it = w[1].split("\\s+", 2);
				((EditText) view(it[0])).setText(it.length > 1 ? it[1] : "");
				break;
			case "sms":
				// the code the account service texted to the phone, read and typed into the view
				String[] pv = w[1].split("\\s+");
				((EditText) view(pv[1])).setText(AccountService.sentCode(pv[0]));
				break;
			case "relogin":
				// another device enters the game with this game's account and character
				host.secondLogin();
				break;
			case "set":
				set(w[1]);
				break;
			case "pause":
				host.midlet.pause();
				break;
			case "resume":
				host.midlet.resume();
				break;
			case "world":
				// the way in as a new player takes it, into the world with a character of that name
				host.enterWorld(w[1]);
				break;
			case "next":
				// NEXT, tapped until the talks and banners on the map are over
				host.skipTalk();
				break;
			case "choose":
				// a row of the open list tapped (through its 更多 pages), then YES
				host.choose(Integer.parseInt(w[1]));
				break;
			case "player":
				// another user's character of that name on the stand-in, under an account of its own
				host.server.addAccount("user" + n, "123456", w[1]);
				break;
			case "announce":
				// the server's operator: an announcement to everyone (kind 0 or 2 a box, 1 or 3 scrolling)
				String[] kt = w[1].split("\\s+", 2);
				host.server.announce(Integer.parseInt(kt[0]), kt[1]);
				break;
			case "diamonds":
				// the server's operator: the character NAME has N diamonds
				String[] dn = w[1].split("\\s+");
				host.server.role(dn[0]).diamonds = Integer.parseInt(dn[1]);
				break;
			case "war":
				// the server's operator calls the nation war: sides are chosen for SECONDS, then it runs
				host.server.prepareWar(Integer.parseInt(w[1]));
				break;
			case "boss":
				// the server's operator ends the world boss: reward SOURCE (1, 5, 6 or 9) of item id, count
				String[] b = w[1].split("\\s+");
				host.server.worldBoss(Integer.parseInt(b[0]), Integer.parseInt(b[1]), Integer.parseInt(b[2]));
				break;
			case "mail":
				// the server's operator: a mail to the character, from, title, then item id, count, strengthen
				String[] m = w[1].split("\\s+");
				int[] items = new int[m.length - 3];
				for (int i = 0; i < items.length; i++) {
					items[i] = Integer.parseInt(m[i + 3]);
				}
				host.server.sendMail(m[0], m[1], m[2], items);
				break;
			case "cdkey":
				// the server's operator adds a gift key: KEY gives COUNT of item ITEM, once
				String[] ck = w[1].split("\\s+");
				host.server.addCdkey(ck[0], Integer.parseInt(ck[1]), Integer.parseInt(ck[2]));
				break;
			case "destroy":
				// Android ends the finished activity: onDestroy runs
				host.midlet.pause().stop().destroy();
				break;
			case "rotate":
				Configuration turned = new Configuration(Midlet.instance.getResources().getConfiguration());
				turned.orientation = w[1].equals("portrait") ? Configuration.ORIENTATION_PORTRAIT
						: Configuration.ORIENTATION_LANDSCAPE;
				host.midlet.configurationChange(turned);
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + line);
			}
			// a paused or ended game draws no frames: the picture is the last one it drew
			if (!Midlet.gameView.gameThread.paused && Midlet.gameView.gameThread.isAlive()) {
				host.waitFrames(3);
			}
			n++;
			File png = new File(shots, String.format("%02d.png", n));
			host.writeFrame(png, false);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			String shown = dialog != null && dialog.isShowing() ? " | dialog: " + shadowOf(dialog).getTitle()
					+ (shadowOf(dialog).getMessage() != null ? ": " + shadowOf(dialog).getMessage() : "") : "";
			Dialog open = openDialog();
			if (open != null && !(open instanceof AlertDialog)) {
				// the platform's own dialogs: their class and what they show
				List<String> texts = new ArrayList<>();
				texts(open.getWindow().getDecorView(), texts);
				shown += " | dialog: " + open.getClass().getSimpleName() + " " + texts;
			}
			if (dialog != null && dialog == Midlet.downloadDialog) {
				shown += " | download " + Midlet.downloadDialog.getProgress() + "%";
			}
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			shown += started != null ? " | started: " + started.getAction() + " " + started.getData() : "";
			System.out.println("step " + n + ": " + line.trim() + " | " + Host.state() + shown + " | " + png);
		}
		host.stop();
	}

	static void touch(int action, String[] xy) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
		Midlet.gameView.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Fills the platform's sign-in dialog (the SDK stand-in's LoginDialog) and presses its button. */
	static void signIn(String name, String password) {
		LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
		dialog.nameInput.setText(name);
		dialog.passwordInput.setText(password);
		dialog.loginButton.performClick();
	}

	/** The dialog on top: the last one shown that is still showing, or null. */
	static Dialog openDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/**
	 * The view NAME of the open dialog: the shown one of that id name (R.id), or else the dialog's
	 * field of that name (the stand-in's sign-in dialog has no ids: loginButton, forgetButton).
	 */
	static View view(String name) throws Exception {
		Dialog dialog = openDialog();
		try {
			View found = shown(dialog.getWindow().getDecorView(), R.id.class.getField(name).getInt(null));
			if (found == null) {
				throw new IllegalArgumentException("no view " + name + " shown in " + dialog);
			}
			return found;
		} catch (NoSuchFieldException e) {
			return (View) dialog.getClass().getField(name).get(dialog);
		}
	}

	/** The view of this id under V that is shown (layers share ids, one is shown at a time), or null. */
	private static View shown(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v.getId() == id) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Adds the texts shown under V (labels, fields, buttons) to INTO, in order. */
	private static void texts(View v, List<String> into) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			into.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), into);
		}
	}

	/**
	 * set CLASS.FIELD VALUE: sets a static switch of the game, as a developer build would (a class of
	 * the main package by its short name, any other by its full name).
	 */
	private static void set(String args) throws Exception {
		String[] a = args.split("\\s+");
		int dot = a[0].lastIndexOf('.');
		String name = a[0].substring(0, dot);
		Field f = Class.forName(name.indexOf('.') < 0 ? Play.class.getPackage().getName() + "." + name : name)
				.getField(a[0].substring(dot + 1));
		Class<?> t = f.getType();
		f.set(null, t == byte.class ? Byte.valueOf(a[1]) : t == short.class ? Short.valueOf(a[1])
				: t == boolean.class ? Boolean.valueOf(a[1]) : (Object) Integer.valueOf(a[1]));
	}

	/** Types into the input dialog that is open (TextInputDialog's, or a FormGetTxt) and confirms. */
	static void type(String text) {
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
