/*
 * Drives the quiz app's profile screens under Robolectric against a stub server: the splash
 * hand-off, the four intro slides, first-run device-code creation and art download, restoring
 * profiles by parent code, the saved-game record format, which screen a picked profile opens, and
 * the offline popup. Each test starts from setUp's freshly started server and zeroed download
 * counters, builds its activity, then alternates clicks with pumpUntil, which advances the app
 * through AppDriver.pump until a condition holds. Screens that download start an AdventureService,
 * and the test runs that service itself through runAdventureServiceUntilClosed. Dialogs are found
 * through ShadowDialog, and their text is read with the recursive texts helper.
 */
package com.telnevio.quizapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.pixplicity.easyprefs.library.Prefs;
import com.telnevio.quizapp.gamewizard.AdventureStageActivity;
import com.telnevio.quizapp.gamewizard.GameActivity;
import com.telnevio.quizapp.intros.IntrosActivity;
import com.telnevio.quizapp.model.AnswerOptions;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.GameStats;
import com.telnevio.quizapp.model.Profile;
import com.telnevio.quizapp.model.Questions;
import com.telnevio.quizapp.model.Subject;
import com.telnevio.quizapp.model.Subtopic;
import com.telnevio.quizapp.services.AdventureService;
import com.telnevio.quizapp.stubserver.AppDriver;
import com.telnevio.quizapp.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash, intro slides, first run, restore with a code, picking a profile; the saved-game record rule. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesJobsTest {

	/**
	 * Robolectric's application, used for the files directory, system services, string resources
	 * and the services the screens start.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The stub server is started and then reset before every test, because the tests below
		// edit its profiles and replies and count the requests it received.
		AppDriver.startServer();
		StubServer.reset();
		AppDriver.registerMedia();
		// static download counters live as long as the process: a fresh process starts at zero
		Constants.downloadLength = 0;
		Constants.downloadProgress = 0;
		// Cleared along with the counters so that a flag set by a download in an earlier test does
		// not carry over into this one.
		Constants.newAdventureAssetsAvailable = false;
	}

	@Test
	public void splashShowsLoadingStoresTokenThenOpensProfiles() {
		// Taken before launch so that the elapsed time checked below covers the whole splash, not
		// just the wait for the next screen.
		long start = System.currentTimeMillis();
		Activity splash = AppDriver.launch();
		// One second in, the loading text must already begin with "Loading".
		AppDriver.pump(1000);
		assertTrue(((TextView) splash.findViewById(R.id.loadingText)).getText().toString().startsWith("Loading"));
		// Pumps for up to 6 s until the splash starts its next activity, and returns that
		// activity.
		Activity next = AppDriver.followNextStarted(splash, 6000);
		assertTrue("the splash lasted less than 3.6 s", System.currentTimeMillis() - start >= 3600);
		assertTrue(next instanceof ProfilesActivity);
		assertTrue(splash.isFinishing());
		// FirebaseInstanceId gives no token here (no Play services): what it gives is what is stored
		assertEquals(Objects.toString(FirebaseInstanceId.getInstance().getToken(), ""), Statistics.getFCMToken());
		// Checked through logged, which matches a substring of any captured log message.
		assertTrue(logged("Intialising FCM"));
	}

	@Test
	public void introShowsFourSlidesAndGetStartedOpensProfiles() {
		// setup() takes the activity through create, start and resume, so the pager and its slides
		// exist.
		IntrosActivity intro = Robolectric.buildActivity(IntrosActivity.class).setup().get();
		ViewPager pager = intro.getPager();
		assertEquals(4, pager.getAdapter().getCount());
		Set<String> slides = new HashSet<>();
		// Each page is selected without smooth scrolling and the main looper is idled, so its
		// slide view is built before its texts are read. Joining them with "|" gives one string
		// per slide, and a set of four proves that no two slides show the same text.
		for (int i = 0; i < 4; i++) {
			pager.setCurrentItem(i, false);
			idle();
			slides.add(String.join("|", texts(intro.getSlides().get(i).getView())));
		}
		assertEquals(4, slides.size());
		// Index 3 is the last of the four slides; its button must start the profiles screen.
		intro.getSlides().get(3).getView().findViewById(R.id.getStartedButton).performClick();
		assertEquals(ProfilesActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstRunMakesDeviceCodeDownloadsArtAndListsProfiles() {
		// With no saved parent code this is a first run, so the screen opens with the dialog whose
		// accept button leads to the device code.
		ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
		click(R.id.acceptButton);
		String shown = ((TextView) latest().findViewById(R.id.uniqueCode)).getText().toString();
		// The code follows ": " in the shown text; skipping the colon and the space turns "Unique
		// Code: 1A2B3C" into "1A2B3C".
		String code = shown.substring(shown.indexOf(':') + 2);
		assertTrue("device code " + code, code.matches("[0-9A-F]{6}"));
		// A copy of seed profile 9001, renamed and linked to the new code, gives the server one
		// child to return for this device when the app asks for its profiles.
		Map<String, String> child = new LinkedHashMap<>(StubServer.profiles().get("9001"));
		child.put("id", "9100");
		child.put("name", "Zuri");
		child.put("parentaccount", code);
		StubServer.profiles().put("9100", child);

		// Cancel closes the code dialog and starts the first-run download, which is shown in a
		// progress dialog.
		click(R.id.cancelButton);
		Dialog progress = latest();
		runAdventureServiceUntilClosed(progress);
		assertNotNull(progress.findViewById(R.id.progressBar));
		// The generated device code is saved as the parent code.
		assertEquals(code, Statistics.getParentCode());

		// Files of two worlds are waited for one by one, up to 5 s each, under the worlds folder
		// of the app's files directory.
		for (String file : new String[]{"maamandege/" + app.getString(R.string.icon), "mlimani/" + app.getString(R.string.levelbg),
				"mlimani/rewards/6_star"}) { // the dialog closes while the second world still downloads
			pumpUntil(() -> new File(app.getFilesDir(), "worlds/" + file).isFile(), 5000);
		}
		// The first push id recorded by the stub is keyed by the device code.
		assertEquals(code, StubServer.pushIds().keySet().iterator().next());
		// The grid fills once the profile list arrives; only the copied child is linked to the
		// code, so the count is one.
		pumpUntil(() -> ((GridView) profiles.findViewById(R.id.gridView1)).getAdapter().getCount() == 1, 5000);
		GridView grid = profiles.findViewById(R.id.gridView1);
		assertTrue(texts(grid.getAdapter().getView(0, null, grid)).contains("Zuri"));
	}

	@Test
	public void restoreWithCodeBringsBackProfilesGamesAndQuestions() {
		// A second child is copied from seed profile 9001. Its parentsno record is rewritten so
		// that the saved game inside it points at the copy's ids 9100 and 7100 instead of 9001 and
		// 7001.
		Map<String, String> child = new LinkedHashMap<>(StubServer.profiles().get("9001"));
		child.put("id", "9100");
		child.put("age", "12"); // another age group: its subjects are asked for after Amani's
		child.put("name", "Baraka");
		child.put("parentsno", child.get("parentsno").replace("|9001|7001|", "|9100|7100|"));
		StubServer.profiles().put("9100", child);
		ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
		// The code is typed in lower case; the check below shows that it is stored upper-cased.
		enterCode("demo42");
		// Subjects and questions still load after the service's dialog closes, so the next wait
		// allows up to 30 s for both the subject list and the closing of the latest dialog.
		runAdventureServiceUntilClosed(latest());
		pumpUntil(() -> !Statistics.getLoadedListOfSubjects().isEmpty() && !latest().isShowing(), 30000);
		// No dialog may be left open once the restore has finished.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
		assertEquals("DEMO42", Statistics.getParentCode());
		assertTrue(ShadowToast.showedToast("Your code has been saved!"));

		// The seed game's fields are joined into one string so that a single assert shows every
		// mismatch at once.
		assertEquals("Amani", Profile.findById(Profile.class, 9001L).getName());
		Game game = Game.findById(Game.class, 7001L);
		assertEquals("9001 ONGOING maamandege 3 3 301 20", game.useraccount + " " + game.gamestatus + " " + game.adventure
				+ " " + game.currentlevel + " " + game.currentsubject + " " + game.currenttopic + " " + game.numberofquestions);
		GameStats stats = Select.from(GameStats.class).where(Condition.prop("gameid").eq("7001")).first();
		assertEquals("301 3 1,2 8,9 80,90", stats.topicid + " " + stats.subjectid + " " + stats.level + " " + stats.levelscores
				+ " " + stats.levelaccuracy);
		// Per-topic preferences are keyed "gameId,topicId,Difficulty".
		assertEquals("Easy", Statistics.getSubtopicDifficulty("7001,301,Difficulty"));
		assertEquals("Maths", Statistics.getUserResponse("9001_RESPONSE_VARIABLE"));
		// Only subject 3 is recorded as loaded. It is stored once, together with its subtopic, its
		// questions and more than one answer option for a question.
		assertEquals("3", Statistics.getLoadedListOfSubjects());
		assertEquals(1, Select.from(Subject.class).where(Condition.prop("subjectid").eq("3")).count());
		assertNotNull(Subtopic.findById(Subtopic.class, 302L));
		Questions question = Select.from(Questions.class).where(Condition.prop("subject").eq(3)).first();
		assertNotNull(question);
		assertTrue(Select.from(AnswerOptions.class).where(Condition.prop("question").eq(question.getId())).count() > 1);
		GridView grid = profiles.findViewById(R.id.gridView1); // a recycled cell shows its own profile
		assertTrue(texts(grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid)).contains("Baraka"));
	}

	/** A restore whose subject list fails, and whose questions reply breaks off, still closes its dialogs and goes on. */
	@Test
	public void restoreGoesOnWhenSubjectsFailAndQuestionsBreakOff() {
		// The subject list request answers with an error status.
		StubServer.replies().put("quiz/get_subjectsbyuser", "{\"status\":\"error\"}");
		// more questions than the 30 art steps the same progress bar counted before
		String questions = "{\"language\":\"English\"}" + String.join("", Collections.nCopies(40, ",{}"));
		// The reply's data holds 41 entries: one carrying a language, then 40 empty objects.
		StubServer.replies().put("quiz/get_questions_by_subject", "{\"status\":\"ok\",\"data\":[" + questions + "]}");
		Robolectric.buildActivity(ProfilesActivity.class).setup();
		enterCode("demo42");
		runAdventureServiceUntilClosed(latest());
		// The restore must still record subject 3 as loaded. The 300 ms pump after that lets
		// dialogs that close after the list is stored finish closing before the check.
		pumpUntil(() -> !Statistics.getLoadedListOfSubjects().isEmpty(), 15000);
		AppDriver.pump(300);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
		assertEquals("3", Statistics.getLoadedListOfSubjects());
	}

	@Test
	public void emptyCodeToastsAndShowsTheDeviceCode() {
		Robolectric.buildActivity(ProfilesActivity.class).setup();
		// An empty code is refused with a toast.
		enterCode("");
		Dialog progress = latest(); // the first-run download starts anyway
		runAdventureServiceUntilClosed(progress);
		assertTrue(ShadowToast.showedToast("Sorry, you forgot your code!"));
		// After the refusal the parent code is the string "email", not the device code.
		assertEquals("email", Statistics.getParentCode());
		boolean codeShown = false;
		// A dialog's text list prints as "[a, b]", so the pattern is wrapped in ".*" on both
		// sides. Any dialog still showing the code counts.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			codeShown |= dialog.isShowing() && texts(dialog.getWindow().getDecorView()).toString().matches(".*Unique Code: [0-9A-F]{6}.*");
		}
		assertTrue(codeShown);
	}

	/** Saved-game record "|" fields land in Game, GameStats and Prefs; a restored difficulty never lowers a stored one. */
	@Test
	public void savedGameRecordIsRestoredFieldByField() {
		// Going by the assertions, after the leading fields come user 9001, game 7002, status,
		// adventure count 3, adventure, level 5, subject 3, topic 302, rewards index 2, two true
		// flags, 40 questions and the purchased items. Then comes one "topic_subject
		// adventure/levels/scores/accuracies/level difficulties/difficulty/flag/flag" entry per
		// topic, and finally a flag and the special code.
		StubServer.profiles().get("9001").put("parentsno", "Maths|true|9001|7002|ONGOING|3|maamandege|5|3|302|2|true|true|40|star,moon|"
				+ "301_3 maamandege/1,2/8,9/80,90/Easy,Easy/Easy/true/true|302_3 maamandege/1/7/70/Medium/Medium/false/false|"
				+ "303_3 mlimani/1/9/90/Medium/Medium/false/false|true|ABC123");
		// This is not a first run, so this test runs no AdventureService itself and only waits for
		// the restored rows.
		Statistics.setFirstTimeRun(false);
		// Set before the restore so that the record's values meet values that are already stored.
		Statistics.setSubtopicDifficulty("7002,301,Difficulty", "Medium");
		Statistics.setSubtopicDifficulty("7002,302,Difficulty", "Hard");
		Robolectric.buildActivity(ProfilesActivity.class).setup();
		enterCode("DEMO42");
		// The three topic entries in the record give three GameStats rows.
		pumpUntil(() -> Select.from(GameStats.class).count() == 3, 10000);

		Game game = Game.findById(Game.class, 7002L);
		assertEquals("9001 ONGOING 3 maamandege 5 3 302 2 true true 40", game.useraccount + " " + game.gamestatus + " "
				+ game.currentNumberOfAdventures + " " + game.adventure + " " + game.currentlevel + " " + game.currentsubject + " "
				+ game.currenttopic + " " + game.rewardsIndex + " " + game.startedNewAdventure + " " + game.loadSpritesAfter16Levels
				+ " " + game.numberofquestions);
		// Game-scoped flags use keys made of the game id and a suffix.
		assertTrue(Statistics.getUnpaidSessionEnded("7002_UNPAID_SESSION_ENDED"));
		assertEquals("star,moon", Statistics.getListOfPurchasedItems());
		assertTrue(Statistics.hasPlayerStartedNewAdventure("7002_NEW_ADVENTURE_STARTED"));
		assertEquals("ABC123", Statistics.getPlayerSpecialCode("7002_PLAYERS_SPECIAL_CODE"));
		GameStats stats = Select.from(GameStats.class).where(Condition.prop("topicid").eq("301")).first();
		assertEquals("7002 3 maamandege 1,2 8,9 80,90 Easy,Easy", stats.gameid + " " + stats.subjectid + " " + stats.adventure + " "
				+ stats.level + " " + stats.levelscores + " " + stats.levelaccuracy + " " + stats.levelDifficulty);
		assertEquals("Medium", Statistics.getSubtopicDifficulty("7002,301,Difficulty")); // Easy does not lower Medium
		assertEquals("Hard", Statistics.getSubtopicDifficulty("7002,302,Difficulty")); // Medium does not lower Hard
		// Topic 303 had no stored difficulty, so the record's Medium is taken.
		assertEquals("Medium", Statistics.getSubtopicDifficulty("7002,303,Difficulty"));
		// Topic 301's entry ends with two true flags and topic 302's with two false ones; these
		// keys read them.
		assertTrue(Statistics.highestDifficultyLevelReached("7002,301,Highest_Difficulty_Reached"));
		assertFalse(Statistics.highestDifficultyLevelReached("7002,302,Highest_Difficulty_Reached"));
		assertTrue(Statistics.freeDifficultySpinner("7002,301,Free_Difficulty_Spinner"));
	}

	/** The saved game decides the screen a profile opens. */
	@Test
	public void pickingAProfileOpensTheScreenItsGameNeeds() {
		// A saved parent code, no first run and a connection let the screen load normally. A
		// profile with no game opens the subjects list.
		Statistics.saveParentCode("DEMO42");
		Statistics.setFirstTimeRun(false);
		network(true);
		new Profile(9001L, 9, "Maths", "Amani", "DEMO42", "").save();
		assertEquals(SubjectsActivity.class.getName(), pickFirstProfile().getComponent().getClassName());

		// An ongoing game for the profile resumes play: its level and subtopic are passed as
		// extras and its id is saved as the current game.
		Game game = new Game("9001", "301", "3", 20, 0, 0, 3, "ONGOING", 1, false);
		game.adventure = "maamandege";
		game.save();
		Intent resume = pickFirstProfile();
		assertEquals(GameActivity.class.getName(), resume.getComponent().getClassName());
		assertEquals(3, resume.getIntExtra("levelIndex", 0));
		assertEquals(301L, resume.getLongExtra("subtopic", 0));
		assertEquals(game.getId().toString(), Statistics.getCurrentGameId());

		// The same game is edited and saved between picks, and pickFirstProfile builds a fresh
		// screen each time. A started new adventure goes to the adventure stage even though the
		// status is still ONGOING.
		game.startedNewAdventure = true;
		game.save();
		assertEquals(AdventureStageActivity.class.getName(), pickFirstProfile().getComponent().getClassName());

		// A finished game opens the congratulations screen even with startedNewAdventure still
		// true.
		game.gamestatus = "FINISHED";
		game.save();
		assertEquals(CongratulationsActivity.class.getName(), pickFirstProfile().getComponent().getClassName());
	}

	@Test
	public void offlineShowsPopupAndToastAndBackTwiceExits() {
		// With a parent code saved but no network, the screen shows the offline popup and the
		// toast, and sends nothing.
		Statistics.saveParentCode("DEMO42");
		network(false);
		ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
		assertTrue(latest().isShowing());
		assertTrue(texts(latest().getWindow().getDecorView()).contains("You are offline."));
		assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
		AppDriver.pump(300);
		// The 300 ms of pumping gives any request time to reach the stub; none may arrive.
		assertTrue(StubServer.received().isEmpty());

		// The first Back only warns; the second finishes the screen.
		profiles.onBackPressed();
		assertFalse(profiles.isFinishing());
		assertEquals("Click Back again to Exit", ShadowToast.getTextOfLatestToast());
		profiles.onBackPressed();
		assertTrue(profiles.isFinishing());
	}

	/** WIFI and MOBILE networks, both connected (MOBILE active) or both disconnected; the shadow's own have no type names. */
	private void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = null;
		// Both network types get the same state. Available is true in either case, and connected
		// follows the argument.
		for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
			// Set by reflection, since NetworkInfo offers no public setter for the type name.
			ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(cm).setNetworkInfo(type, info);
			// Reassigned on each pass, so the last type in the loop, MOBILE, ends up active when
			// connected.
			active = connected ? info : null;
		}
		shadowOf(cm).setActiveNetworkInfo(active);
	}

	private Intent pickFirstProfile() {
		// Counted first so that the wait below looks only at requests this screen sends.
		int before = StubServer.received().size();
		ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get();
		pumpUntil(() -> StubServer.received().size() >= before + 2, 5000); // profiles and push token
		AppDriver.pump(300); // their replies, so none reaches a later test
		GridView grid = profiles.findViewById(R.id.gridView1);
		// Clicking position 0 with no view picks the first profile. The screen then finishes, and
		// the intent it started is returned.
		grid.performItemClick(null, 0, 0);
		assertTrue(profiles.isFinishing());
		return shadowOf(profiles).getNextStartedActivity();
	}

	/** "No, I have a code", Done (note for 6 s), the code, Done. */
	private void enterCode(String code) {
		// Rejecting the first-run offer opens the code dialog.
		click(R.id.rejectButton);
		Dialog codeDialog = latest();
		((EditText) codeDialog.findViewById(R.id.uniqueCode)).setText(code);
		// The first Done hides the dialog behind a note that must be waited out. Only after 6 s is
		// the code dialog showing again, and the second Done submits the code.
		codeDialog.findViewById(R.id.continueButton).performClick();
		assertFalse(codeDialog.isShowing());
		assertTrue(texts(latest().getWindow().getDecorView()).contains("--- Note ---"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(codeDialog.isShowing());
		codeDialog.findViewById(R.id.continueButton).performClick();
	}

	/** Runs the AdventureService the screen started and pumps until the progress dialog closes. */
	private void runAdventureServiceUntilClosed(Dialog progress) {
		// Robolectric records started services without running them, so the test runs
		// AdventureService itself, synchronously, from the intent the screen sent.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AdventureService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(AdventureService.class, service).create().handleIntent();
		// Allows up to 20 s for the progress dialog to close.
		pumpUntil(() -> !progress.isShowing(), 20000);
	}

	private static void click(int id) {
		latest().findViewById(id).performClick();
	}

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pumpUntil(java.util.function.BooleanSupplier done, long timeoutMs) {
		// The deadline is wall-clock time. The condition is checked before each 100 ms pump, so a
		// condition that already holds returns at once, and a timeout fails with a message listing
		// every request the stub received.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			assertTrue("timed out; received " + StubServer.received(), System.currentTimeMillis() < end);
			AppDriver.pump(100);
		}
	}

	private static boolean logged(String text) {
		// True when any captured log message contains the text.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the views depth-first: a view's own text comes before its children's, so the joined
	 * texts keep child order.
	 */
	private static List<String> texts(android.view.View view) {
		List<String> texts = new java.util.ArrayList<>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
