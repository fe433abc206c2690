/*
 * Tests for the in-game menu, the GameStatistics report and chart, and EditProfileActivity. Most
 * tests start from openGame, which leaves the first level of topic 301 showing. fromMenu opens the
 * menu dialog, taps an entry and returns the intent it started, and open builds that screen from
 * the intent so it sees RETURN_CLASS. Closing a screen starts GameActivity again, and the test
 * rebuilds it with start from that intent. reportTotalsAndJourneyLevels skips the game and seeds
 * Profile, Game and GameStats rows directly. The private helpers join on-screen texts into single
 * strings so that one assertion checks several values.
 */
package com.telnevio.quizapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.mikephil.charting.data.BarData;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.gamewizard.GameActivity;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.GameStats;
import com.telnevio.quizapp.model.Profile;
import com.telnevio.quizapp.model.Subject;
import com.telnevio.quizapp.model.Subtopic;
import com.telnevio.quizapp.stubserver.AppDriver;
import com.telnevio.quizapp.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game menu, the game statistics, editing the profile; the report totals. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest extends GameTestBase {

	/** Each menu entry opens its screen with RETURN_CLASS, which returns to the level where it was; the subject list. */
	@Test
	public void menuOpensScreensThatReturnToTheCaller() throws Exception {
		// One right answer, with a second for the next question, makes every return read question
		// 2 of 10 with a score of 1.
		Activity caller = openGame();
		option(caller, true).performClick();
		idle(1000);
		// These three parallel arrays are indexed together: the menu entry, the screen it must
		// open and that screen's close button.
		int[] entries = {R.id.menuStatistics, R.id.menuLeaderBoard, R.id.menuEditProfile, R.id.menuAboutGame, R.id.menuAboutUs};
		Class<?>[] screens = {GameStatistics.class, LeaderBoardActivity.class, EditProfileActivity.class, AboutGame.class,
				AboutUsActivity.class};
		int[] closes = {R.id.cancelGameStatistics, R.id.cancelLeaderBoard, R.id.cancelEditProfile, R.id.cancelAboutGame,
				R.id.cancelAboutUs};
		for (int i = 0; i < entries.length; i++) {
			Intent opened = fromMenu(caller, entries[i]);
			assertOpened(screens[i].asSubclass(Activity.class), opened);
			assertEquals("GameActivity", opened.getStringExtra("RETURN_CLASS"));
			// The screen is built from the captured intent so that it carries RETURN_CLASS.
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup().get();
			screen.findViewById(closes[i]).performClick();
			Intent back = nextStarted(screen, 0);
			assertOpened(GameActivity.class, back);
			// Each round replaces caller with the GameActivity rebuilt from the back intent. The
			// assertion message is the screen's simple name, so a failure names the screen whose
			// return lost the level state.
			caller = start(GameActivity.class, back);
			assertEquals(screens[i].getSimpleName(), "Level 1   2/10 Score: 1",
					text(caller, R.id.gameLevel) + " " + text(caller, R.id.gameScore));
		}

		caller.findViewById(R.id.gameMenuButton).performClick();
		Dialog menu = dialog();
		menu.findViewById(R.id.menuChangeSubject).performClick();
		ListView subjects = (ListView) menu.findViewById(R.id.menuSubjects);
		assertEquals(View.VISIBLE, subjects.getVisibility());
		// The list holds two subjects. Science is at position 1 and shows its lock on a recycled
		// cell.
		assertEquals(2, subjects.getAdapter().getCount());
		View reused = subjects.getAdapter().getView(1, subjects.getAdapter().getView(0, null, subjects), subjects);
		assertEquals("Science", ((TextView) reused.findViewById(R.id.subjectlabel)).getText().toString());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.subjectlock).getVisibility());
		subjects.performItemClick(null, 1, 1); // Science is locked
		assertEquals("This subject is locked", lastToast());
		assertNull(shadowOf(caller).peekNextStartedActivity());
		// Maths at position 0 opens Topics and saves the subject id "3".
		subjects.performItemClick(null, 0, 0);
		assertOpened(TopicsActivity.class, nextStarted(caller, 0));
		assertEquals("3", Statistics.getSubject());
	}

	/** Mid-game, another subject's topic goes on with the same game, level and score; picking the profile again resumes it. */
	@Test
	public void changingSubjectMidGameKeepsTheGame() throws Exception {
		GameActivity game = openGame();
		// The id is kept to show that the subject change reuses this Game row.
		Long gameId = currentGame().getId();
		answer(game, true);
		// The subject row with id "4" is Science.
		Subject science = Select.from(Subject.class).where(Condition.prop("subjectid").eq("4")).first();
		science.setLockStatus("UNLOCKED"); // as if the server had unlocked it
		science.save();
		game.findViewById(R.id.gameMenuButton).performClick();
		dialog().findViewById(R.id.menuChangeSubject).performClick();
		((ListView) dialog().findViewById(R.id.menuSubjects)).performItemClick(null, 1, 1);

		// The menu's tap on position 1 opened Science's Topics, and playFirstTopic plays its first
		// topic.
		game = playFirstTopic(AppDriver.followNextStarted(game, 1000));
		assertEquals("Level 1   2/10 Score: 1", text(game, R.id.gameLevel) + " " + text(game, R.id.gameScore));
		assertEquals(1, Game.count(Game.class));
		// The three values are joined into one string: the same game id, subject 4 and topic 401.
		assertEquals(gameId + " 4 401", currentGame().getId() + " " + currentGame().currentsubject + " " + currentGame().currenttopic);
		Activity again = leaveAndPickAgain(game);
		assertEquals("Level 1   2/10 Score: 1", text(again, R.id.gameLevel) + " " + text(again, R.id.gameScore));
		// Resuming reopens the game on topic 401 through the subtopic extra.
		assertEquals(401L, again.getIntent().getLongExtra("subtopic", 0));
	}

	/** Points, average, questions; adventures -> topics -> a bar chart per difficulty; back unwinds to the caller. */
	@Test
	public void gameStatistics() throws Exception {
		GameActivity game = openGame();
		// Before any play, the report reads zero points, 0% and zero questions.
		GameStatistics stats = (GameStatistics) open(fromMenu(game, R.id.menuStatistics));
		assertEquals("0 Points 0% 0", report(stats));
		stats.findViewById(R.id.gameProgress).performClick(); // nothing played yet
		assertEquals("No progress to show currently!", lastToast());
		stats.findViewById(R.id.cancelGameStatistics).performClick();
		game = start(GameActivity.class, nextStarted(stats, 0));
		playLevel(game, 8); // Easy, then Medium
		// The second start without an intent plays level 2 of the same game.
		playLevel(game = start(GameActivity.class), 10);

		stats = (GameStatistics) open(fromMenu(game, R.id.menuStatistics));
		// The points are 8 + 10 = 18, and 18 right out of 20 questions gives 90%.
		assertEquals("18 Points 90% 20", report(stats));
		assertEquals("Amani", text(stats, R.id.unsername));
		ViewFlipper flipper = (ViewFlipper) stats.findViewById(R.id.viewFlipper);
		stats.findViewById(R.id.gameStatistics).performClick();
		// The clock is moved 300 ms after the tap before the displayed child is read.
		idle(300);
		assertEquals(1, flipper.getDisplayedChild());
		// Back inside the flipper returns to the summary child instead of leaving the screen.
		stats.onBackPressed();
		assertEquals(0, flipper.getDisplayedChild());

		stats.findViewById(R.id.gameProgress).performClick();
		assertEquals(2, flipper.getDisplayedChild());
		// This tap asserts a single adventure cell and opens it, child 3. The next tap asserts a
		// single topic cell and shows the chart, child 4.
		tap((GridView) stats.findViewById(R.id.adventuresGrid), 1);
		assertEquals(3, flipper.getDisplayedChild());
		tap((GridView) stats.findViewById(R.id.topicsGrid), 1);
		assertEquals(4, flipper.getDisplayedChild());
		// The chart reads as the topic title in capitals, its x labels, then the first bar, which
		// holds level 1's 8 right answers.
		assertEquals("MULTIPLICATION [L 1] 8.0", chart(stats));
		// Medium shows because level 2 was played on Medium; Hard was never reached.
		assertEquals(View.VISIBLE, stats.findViewById(R.id.medium).getVisibility());
		assertEquals(View.GONE, stats.findViewById(R.id.difficult).getVisibility());
		stats.findViewById(R.id.medium).performClick();
		assertEquals("MULTIPLICATION [L 2] 10.0", chart(stats));

		// Back walks the chart, topics and adventures children down to 3, 2 and then 0, skipping
		// child 1.
		for (int child : new int[]{3, 2, 0}) {
			stats.onBackPressed();
			assertEquals(child, flipper.getDisplayedChild());
		}
		stats.onBackPressed();
		Intent back = nextStarted(stats, 0);
		assertOpened(GameActivity.class, back);

		GameStats played = Select.from(GameStats.class).first(); // a second world: a reused cell shows its own name
		// The copy keeps the game, subject and topic ids but sets its own adventure, so the
		// adventures grid gets two cells.
		GameStats otherWorld = new GameStats(played.gameid, played.subjectid, played.topicid, "5", "50", "");
		otherWorld.adventure = "mlimani";
		otherWorld.save();
		stats = (GameStatistics) open(fromMenu(start(GameActivity.class, back), R.id.menuStatistics));
		GridView adventures = (GridView) stats.findViewById(R.id.adventuresGrid);
		View reused = adventures.getAdapter().getView(1, adventures.getAdapter().getView(0, null, adventures), adventures);
		assertEquals("mlimani", ((TextView) reused.findViewById(R.id.adventureLabel)).getText().toString());
	}

	/**
	 * Constants' totals: every game of the profile (not another's), points and questions summed,
	 * the mean over all levels. The chart numbers levels within their journey ([16, 12]).
	 */
	@Test
	public void reportTotalsAndJourneyLevels() {
		// This is the profile the report is shown for, saved locally with parent code DEMO42.
		new Profile(9001L, 9, "Maths", "Amani", "DEMO42", "").save();
		Statistics.saveProfile("9001");
		Statistics.storeJourneysLengthArray("[16, 12]"); // as AdventureService stores it for the two worlds
		new Subtopic(301L, "Addition", 3L).save();
		// Profile 9001 has games of 30 and 10 questions. The 9002 game of 99 questions must not
		// count.
		Game first = game("9001", 30);
		stats(first, "301", "16,17,28", "8,9,10", "80,90,100");
		stats(first, "302", "1", "4", "40");
		stats(game("9001", 10), "301", "1", "10", "100");
		stats(game("9002", 99), "301", "1", "50", "10");
		GameStatistics report = start(GameStatistics.class,
				new Intent(RuntimeEnvironment.getApplication(), GameStatistics.class).putExtra("RETURN_CLASS", "SubjectsActivity"));
		// The points are 8+9+10+4+10 = 41 and the questions 30 + 10 = 40. The accuracies of
		// profile 9001 are 80, 90, 100, 40 and 100, which sum to 410 and give a mean of 410 / 5 =
		// 82%.
		assertEquals("41 Points 82% 40", report(report));

		report.findViewById(R.id.gameProgress).performClick();
		tap((GridView) report.findViewById(R.id.adventuresGrid), 1);
		tap((GridView) report.findViewById(R.id.topicsGrid), 1);
		// With journeys of 16 and 12 levels, level 16 stays L 16, level 17 becomes 17 - 16 = L 1
		// and level 28 becomes 28 - 16 = L 12. The first bar is level 16's score of 8.
		assertEquals("ADDITION [L 16, L 1, L 12] 8.0", chart(report));
	}

	/**
	 * The difficulty spinner opens once Hard was reached; name, language and an avatar (edit
	 * icon -> photo dialog -> gender -> grid; Finish with none picked only toasts) are saved on the
	 * server and here; Delete removes the profile on the server and here and opens Profiles.
	 */
	@Test
	public void editProfile() throws Exception {
		// Spinners report a selection on layout, as on a device; Robolectric's default reports it
		// inside setSelection, where the screen's difficulty listener re-selects without end.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The property is JVM-wide, so finally clears it even on failure; otherwise it would
		// change Spinner behaviour in later tests.
		try {
			editProfileFromTheGame();
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}

	private void editProfileFromTheGame() throws Exception {
		GameActivity game = openGame();
		EditProfileActivity edit = (EditProfileActivity) open(fromMenu(game, R.id.menuEditProfile));
		// The difficulty spinner stays disabled until Hard has been reached.
		assertFalse(edit.findViewById(R.id.difficultySpinner).isEnabled());
		edit.findViewById(R.id.cancelEditProfile).performClick();
		game = start(GameActivity.class, nextStarted(edit, 0));
		playLevel(game, 10); // Easy -> Medium
		playLevel(game = start(GameActivity.class), 10); // Medium -> Hard

		edit = (EditProfileActivity) open(fromMenu(game, R.id.menuEditProfile));
		Spinner difficulty = (Spinner) edit.findViewById(R.id.difficultySpinner);
		assertTrue(difficulty.isEnabled());
		// After two full levels, the spinner shows the reached difficulty.
		assertEquals("Hard", difficulty.getSelectedItem());
		assertEquals("Maths Multiplication", text(edit, R.id.subjectTitle) + " " + text(edit, R.id.topicTitle));

		((EditText) edit.findViewById(R.id.editName)).setText("Amani K");
		((Spinner) edit.findViewById(R.id.spinner1)).setSelection(1);
		// Moving the clock gives the spinner a frame to report the language selection.
		idle(200);
		edit.findViewById(R.id.edit_image_icon).performClick();
		idle(200);
		dialog().findViewById(R.id.txt_gallery).performClick();
		idle(200);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Boy
		idle(200);
		Dialog avatars = dialog();
		// Finish with no avatar picked only toasts and leaves the dialog open.
		avatars.findViewById(R.id.finish).performClick();
		assertEquals("Select a picture to proceed", lastToast());
		assertTrue(avatars.isShowing());
		// This tap asserts exactly three avatars and picks the first, which matches the first
		// asset name used below.
		tap((GridView) avatars.findViewById(R.id.avatargridview), 3);
		avatars.findViewById(R.id.finish).performClick();
		assertFalse(avatars.isShowing());
		edit.findViewById(R.id.updatebutton).performClick();

		// The expected avatar is the asset URI of the first file in avatars_boy.
		String avatar = "file:///android_asset/avatars_boy/" + edit.getAssets().list("avatars_boy")[0];
		Map<String, String> server = StubServer.profiles().get("9001");
		// The wait lasts until both server calls arrived and the local name and avatar are saved.
		pumpUntil("the saved profile", 10000, () -> StubServer.received().containsAll(Arrays.asList("quiz/update_profile",
				"quiz/update_profile_pic")) && "Amani K".equals(Statistics.getName())
				&& avatar.equals(Profile.findById(Profile.class, 9001L).getAvatar()));
		// Item 1 of the language spinner is saved as SWA on the server and in the local Profile
		// row.
		assertEquals("Amani K SWA " + avatar, server.get("name") + " " + server.get("language") + " " + server.get("avatar"));
		Profile saved = Profile.findById(Profile.class, 9001L);
		assertEquals("Amani K SWA " + avatar, saved.getName() + " " + saved.getLanguage() + " " + saved.getAvatar());

		edit.findViewById(R.id.deleteprofile).performClick();
		// The positive button confirms the deletion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion goes through the server before Profiles opens, hence the 10 s wait.
		assertOpened(ProfilesActivity.class, nextStarted(edit, 10000));
		assertNull(Profile.findById(Profile.class, 9001L));
		assertFalse(StubServer.profiles().containsKey("9001"));
	}

	/** The photo dialog comes back after a rotation; a language change not saved keeps the level's session. */
	@Test
	public void editProfileRotatedAndLanguageNotSaved() throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			GameActivity game = openGame();
			answer(game, true);
			answer(game, true);
			// Score and session index are captured as one string after two right answers. The
			// check that it does not start with "0" makes the equality at the end meaningful.
			String session = currentGame().currentscore + " " + currentGame().sessionquestionindex;
			assertFalse(session.startsWith("0"));
			// The controller is kept so the screen's lifecycle can be driven by hand.
			ActivityController<EditProfileActivity> edit = Robolectric.buildActivity(EditProfileActivity.class,
					fromMenu(game, R.id.menuEditProfile)).setup();
			edit.get().findViewById(R.id.edit_image_icon).performClick();
			idle(200);
			Bundle state = new Bundle(); // rotated: a new screen from the saved state
			// After the teardown, a second controller is built from the same intent and restored
			// from the saved Bundle.
			edit.pause().saveInstanceState(state).stop().destroy();
			edit = Robolectric.buildActivity(EditProfileActivity.class, edit.getIntent()).setup(state);
			idle(200);
			// The photo dialog was open before the rotation and is shown again after it.
			assertTrue(dialog().findViewById(R.id.txt_gallery).isShown());
			((Spinner) edit.get().findViewById(R.id.spinner1)).setSelection(1);
			idle(200);
			edit.get().findViewById(R.id.cancelEditProfile).performClick();
			// The negative button leaves without saving the language change, and the level's score
			// and index are unchanged.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertEquals(session, currentGame().currentscore + " " + currentGame().sessionquestionindex);
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}

	/** Opens the menu of a BaseActivity screen and taps an entry; the intent it started. */
	private static Intent fromMenu(Activity caller, int entry) throws Exception {
		// Each getNextStartedActivity call removes one intent from the queue that all activities
		// share. Draining it makes nextStarted below return the menu's own intent.
		while (shadowOf(caller).getNextStartedActivity() != null) {
			// the stage the levels played before opened: not the menu's
		}
		caller.findViewById(R.id.gameMenuButton).performClick();
		dialog().findViewById(entry).performClick();
		return nextStarted(caller, 0);
	}

	/**
	 * The screen class is loaded from the component name in the intent.
	 */
	private static Activity open(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/**
	 * Unlike the grid tap in LearningJobsTest, the argument here is the expected cell count, and
	 * the tap always goes to position 0.
	 */
	private static void tap(GridView grid, int count) {
		assertEquals(count, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
	}

	/**
	 * The three texts are joined by spaces, for example "18 Points 90% 20".
	 */
	private static String report(Activity stats) {
		return text(stats, R.id.userpoints) + " " + text(stats, R.id.averagescore) + " " + text(stats, R.id.questionsdone);
	}

	/** The chart's title, x labels and first bar. */
	private static String chart(Activity stats) {
		// The chart's data field is read through reflection; the value is taken from the first
		// data set's first entry.
		BarData data = ReflectionHelpers.getField(stats.findViewById(R.id.lineChart), "data");
		return text(stats, R.id.graphTitle) + " " + data.xLabels + " " + data.dataSets.get(0).entries.get(0).value;
	}

	/**
	 * Only the account and the question count are set before the row is saved.
	 */
	private static Game game(String profile, int questions) {
		Game game = new Game();
		game.useraccount = profile;
		game.numberofquestions = questions;
		game.save();
		return game;
	}

	/**
	 * levels, scores and accuracies are comma lists aligned by position. Each level number is
	 * replaced with Easy, so "16,17,28" becomes "Easy,Easy,Easy".
	 */
	private static void stats(Game game, String topic, String levels, String scores, String accuracies) {
		GameStats stats = new GameStats();
		stats.gameid = game.getId().toString();
		stats.topicid = topic;
		stats.subjectid = "3";
		stats.adventure = "maamandege";
		stats.levelscores = scores;
		stats.levelaccuracy = accuracies;
		stats.level = levels;
		stats.levelDifficulty = levels.replaceAll("[0-9]+", "Easy");
		stats.save();
	}
}
