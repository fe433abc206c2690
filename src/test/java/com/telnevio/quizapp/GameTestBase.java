package com.telnevio.quizapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.gamewizard.GameActivity;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.GameStats;
import com.telnevio.quizapp.services.AdventureService;
import com.telnevio.quizapp.stubserver.AppDriver;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ConcurrentModificationException;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game screens' stored state, made the way the app makes it: the profiles screen (its
 * AdventureService stores adventures, coordinates and world files), the seed profile Amani (age 9),
 * Subjects -> Maths, Topics (downloads the questions) -> Multiplication (301), AdventureHome -> Start
 * (the Game row at level 1) -> GameActivity.
 */
public abstract class GameTestBase extends JobsTestBase {

	static final String TOPIC = "301";
	static final int[] OPTIONS = {R.id.option1, R.id.option2, R.id.option3, R.id.option4};

	/**
	 * Frames only as the clock moves: unpaused, an idle runs the congratulations' endless particle
	 * animations frame after frame without end; and ten frames a second keep those animations
	 * cheap.
	 */
	@Before
	public void pausedFrames() {
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
	}

	static GameActivity openGame() throws Exception {
		// the download state is static: it outlives a test
		Constants.downloadLength = 0;
		Constants.downloadProgress = 0;
		Constants.newAdventureAssetsAvailable = false;
		ProfilesActivity profiles = start(ProfilesActivity.class);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(AdventureService.class, service).create().handleIntent();
		final GridView profileGrid = (GridView) profiles.findViewById(R.id.gridView1);
		pumpUntil("world files and the profile", 20000, () -> downloadsDone() == 4 && profileGrid.getAdapter().getCount() == 1);
		profileGrid.performItemClick(null, 0, 0);

		Activity subjects = AppDriver.followNextStarted(profiles, 2000);
		final GridView subjectGrid = (GridView) subjects.findViewById(R.id.subjectsGrid);
		pumpUntil("subjects", 10000, () -> subjectGrid.getAdapter() != null && subjectGrid.getAdapter().getCount() == 2);
		subjectGrid.performItemClick(null, 0, 0);

		GameActivity game = playFirstTopic(AppDriver.followNextStarted(subjects, 2000));
		assertEquals(TOPIC, Statistics.getSubtopic());
		return game;
	}

	/** On the topics screen (after its download): the first topic, Start on the adventure home, the level. */
	static GameActivity playFirstTopic(Activity topics) throws Exception {
		final GridView topicGrid = (GridView) topics.findViewById(R.id.topics);
		pumpUntil("topics", 20000, () -> topicGrid.getAdapter() != null && topicGrid.getAdapter().getCount() == 2
				&& !ShadowDialog.getLatestDialog().isShowing());
		topicGrid.performItemClick(null, 0, 0);

		Activity home = AppDriver.followNextStarted(topics, 10000);
		home.findViewById(R.id.btnnext).performClick();
		idle(2500); // the tracker's 2 s move, then about 3.6 s of loading in real time
		GameActivity game = (GameActivity) AppDriver.followNextStarted(home, 8000);
		assertNotNull(game);
		idle(200);
		return game;
	}

	/** Back twice to the profiles screen, the profile picked again: the screen that opens. */
	static Activity leaveAndPickAgain(GameActivity game) throws Exception {
		game.onBackPressed();
		game.onBackPressed();
		Activity profiles = AppDriver.followNextStarted(game, 1000);
		final GridView grid = (GridView) profiles.findViewById(R.id.gridView1);
		pumpUntil("the profile", 5000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		return AppDriver.followNextStarted(profiles, 1000);
	}

	/** One per reward entry: two worlds of two entries each. */
	private static int downloadsDone() {
		int done = 0;
		try {
			for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				done += intent.getBooleanExtra("isComplete", false) ? 1 : 0;
			}
		} catch (ConcurrentModificationException e) {
			return 0; // a download sent its own meanwhile: counted at the next look
		}
		return done;
	}

	/** Answers the level's ten questions, the first `right` of them right; ends with the reward showing. */
	static void playLevel(GameActivity game, int right) {
		for (int i = 0; i < 10; i++) {
			answer(game, i < right);
		}
	}

	/** A right (or wrong) option, then the next question: due a second later, its page put in at the frame after. */
	static void answer(Activity game, boolean right) {
		option(game, right).performClick();
		idle(1000);
		idle(100);
	}

	/** A shown option of the current question that is right (or wrong). */
	static Button option(Activity game, boolean right) {
		for (int id : OPTIONS) {
			Button button = (Button) game.findViewById(id);
			if (button.getVisibility() == View.VISIBLE && Boolean.valueOf(right).equals(button.getTag())) {
				return button;
			}
		}
		throw new AssertionError("no " + right + " option shown");
	}

	static Game currentGame() {
		return Game.findById(Game.class, Long.parseLong(Statistics.getCurrentGameId()));
	}

	static GameStats stats() {
		return Select.from(GameStats.class).where(Condition.prop("gameid").eq(Statistics.getCurrentGameId())).first();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Moves the clock in 100 ms steps until the condition holds; fails after maxMs of clock. */
	static void idleUntil(long maxMs, Callable<Boolean> condition) throws Exception {
		for (long t = 0; !condition.call(); t += 100) {
			assertTrue("not within " + maxMs + " ms", t < maxMs);
			idle(100);
		}
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}
}
