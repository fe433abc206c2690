// Test helpers beside the server stand-in (StubServer): they stand in for a device's user and screen
// under Robolectric. They start the stand-in, register the app's raw sounds with the MediaPlayer
// shadow, open the launcher activity, follow the activities it starts, and read the texts a screen
// shows.
package com.telnevio.quizapp.stubserver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevio.quizapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class AppDriver {

	private static final long STEP_MS = 20;

	private AppDriver() {
	}

	public static void startServer() {
		StubServer.start();
	}

	/**
	 * Without this MediaPlayer.create returns null for R.raw.intro and R.raw.mamandegesound. The
	 * sounds are registered an hour long: the MediaPlayer shadow posts two events at each end of a
	 * looping sound, so a short looping sound floods the main looper after some seconds of clock.
	 */
	public static void registerMedia() {
		for (int sound : new int[]{R.raw.intro, R.raw.mamandegesound}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.telnevio.quizapp/" + sound),
					new ShadowMediaPlayer.MediaInfo(3600000, 0));
		}
	}

	/** Builds and shows (setup) the activity that the manifest names as launcher. */
	public static Activity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null) {
			throw new IllegalStateException("the manifest names no launcher activity");
		}
		return show(intent);
	}

	/**
	 * Runs the main looper in step with real time (its clock advances as much as real time does),
	 * so replies from the stand-in and background threads get delivered.
	 */
	public static void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		}
	}

	/**
	 * Pumps until some activity has been started (at most timeoutMillis), then builds and shows it
	 * with the intent it was started with. Null when none was started.
	 */
	public static Activity followNextStarted(Activity activity, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			pump(STEP_MS * 5);
		}
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : show(intent);
	}

	/** Texts of the visible TextViews (buttons too) of the activity and of the showing dialog. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/** The screen's class name and its visible texts, one a line. */
	public static String describe(Activity activity) {
		StringBuilder text = new StringBuilder("Screen: " + activity.getClass().getSimpleName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append(" (a dialog shows)");
		}
		for (String line : visibleTexts(activity)) {
			text.append("\n  ").append(line.replace("\n", " "));
		}
		return text.toString();
	}

	private static Activity show(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
