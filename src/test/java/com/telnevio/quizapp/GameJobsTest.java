package com.telnevio.quizapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.gamewizard.AdventureStageActivity;
import com.telnevio.quizapp.gamewizard.GameActivity;
import com.telnevio.quizapp.model.Adventures;
import com.telnevio.quizapp.model.Coordinates;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.GameStats;
import com.telnevio.quizapp.model.Questions;
import com.telnevio.quizapp.services.AdventureService;
import com.telnevio.quizapp.stubserver.AppDriver;
import com.telnevio.quizapp.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A level, the adventure stage, the congratulations; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest extends GameTestBase {

	/** Ten questions, marked right/wrong, score, Game and GameStats saved, 80 % raises the difficulty, stage opens. */
	@Test
	public void playALevel() throws Exception {
		GameActivity game = openGame();
		TextView level = (TextView) game.findViewById(R.id.gameLevel);
		assertEquals("Level 1   1/10", level.getText().toString());
		Button right = option(game, true);
		right.performClick();
		assertEquals(GREEN, color(right));
		assertEquals("Score: 1", text(game, R.id.gameScore));
		idle(1000);
		assertEquals("Level 1   2/10", level.getText().toString());
		Button correct = option(game, true);
		Button wrong = option(game, false);
		wrong.performClick();
		assertEquals(RED, color(wrong));
		assertEquals(GREEN, color(correct));
		idle(1000);
		for (int i = 2; i < 10; i++) {
			option(game, true).performClick();
			idle(1000);
		}
		assertEquals("Score: 9", text(game, R.id.gameScore));
		assertEquals("You got 9 of 10 right!", text(game, R.id.gameRewardText));

		Game saved = currentGame();
		assertEquals("2 10 9.0", saved.currentlevel + " " + saved.numberofquestions + " " + saved.currentscore);
		GameStats stats = stats();
		assertEquals("301 3 maamandege 1 9 90 Easy", stats.topicid + " " + stats.subjectid + " " + stats.adventure + " "
				+ stats.level + " " + stats.levelscores + " " + stats.levelaccuracy + " " + stats.levelDifficulty);
		assertEquals("Medium", difficulty());

		game.onBackPressed(); // once: only the hint
		assertEquals("Click Back again to go to Profiles", lastToast());
		assertNull(shadowOf(game).peekNextStartedActivity());
		idle(3000);
		Intent stage = nextStarted(game, 0);
		assertOpened(AdventureStageActivity.class, stage);
		assertEquals(9.0, stage.getDoubleExtra("score", 0), 0);
		assertEquals(1, stage.getIntExtra("rewardsIndex", 0));
	}

	/**
	 * A level left part-way (back twice, the profile picked again) goes on with the rest of the
	 * same level, the last level's failures first; the next level starts where it left off. The
	 * sixth reward (index 5, level 6) shows.
	 */
	@Test
	public void aLevelLeftPartWayGoesOnWithItsOwnQuestions() throws Exception {
		playLevel(openGame(), 7); // 70 %: Easy stays; questions 8-10 failed
		Game saved = currentGame();
		saved.rewardsIndex = 5;
		saved.save();
		GameActivity game = start(GameActivity.class);
		List<String> asked = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			if (i == 4) {
				game = (GameActivity) leaveAndPickAgain(game);
				assertEquals("Level 2   5/10", text(game, R.id.gameLevel));
			}
			asked.add(text(game, R.id.question));
			answer(game, i < 7);
		}
		// the topic's Easy questions in the order the levels take them, from the first on, wrapping
		List<Questions> easy = Select.from(Questions.class).where(Condition.prop("subtopic").eq(TOPIC),
				Condition.prop("language").eq("English"), Condition.prop("difficultylevel").eq("Easy")).orderBy("id").list();
		List<String> expected = new ArrayList<>();
		for (int i = 7; i < 18; i++) {
			expected.add(easy.get(i % easy.size()).getQuestion());
		}
		assertEquals(expected.subList(0, 10), asked);
		assertEquals(View.VISIBLE, game.findViewById(R.id.gameRewardImage).getVisibility());

		game = start(GameActivity.class);
		for (int i = 7; i < 11; i++) { // level 2's failures, then on from where level 2 left off
			assertEquals(expected.get(i), text(game, R.id.question));
			answer(game, true);
		}
	}

	/** The level end: below 80 % the difficulty stays, 80 % moves it up, Hard marks the topic and is never passed. */
	@Test
	public void difficultyStepsAtEightyPercentUpToHard() throws Exception {
		playLevel(openGame(), 7);
		assertEquals("Easy", difficulty());
		playLevel(start(GameActivity.class), 8);
		assertEquals("Medium", difficulty());
		assertFalse(Statistics.highestDifficultyLevelReached(topicKey() + ",Highest_Difficulty_Reached"));
		playLevel(start(GameActivity.class), 8);
		assertEquals("Hard", difficulty());
		assertTrue(Statistics.highestDifficultyLevelReached(topicKey() + ",Highest_Difficulty_Reached"));
		playLevel(start(GameActivity.class), 10);
		assertEquals("Hard", difficulty());

		GameStats stats = stats();
		assertEquals("1,2,3,4 7,8,8,10 70,80,80,100 Easy,Easy,Medium,Hard", stats.level + " " + stats.levelscores + " "
				+ stats.levelaccuracy + " " + stats.levelDifficulty);
		Game game = currentGame();
		assertEquals("5 40 33.0 4", game.currentlevel + " " + game.numberofquestions + " " + game.currentscore + " " + game.rewardsIndex);
	}

	/** The tracker moves to the next point, the record is uploaded, the next level opens; past the last point, Congratulations. */
	@Test
	public void adventureStage() throws Exception {
		GameActivity game = openGame();
		playLevel(game, 10);
		idle(3000);
		AdventureStageActivity stage = (AdventureStageActivity) AppDriver.followNextStarted(game, 1000);
		idle(100);
		RelativeLayout map = (RelativeLayout) stage.findViewById(R.id.scrolladventure);
		Animation move = ((ImageView) map.getChildAt(map.getChildCount() - 1)).getAnimation();
		assertTrue(move.hasStarted());
		assertAt(stage.xPosition(234), stage.yPosition(545), move, 0);
		assertAt(stage.xPosition(300), stage.yPosition(480), move, move.getDuration() - 1);

		pumpUntil("the record upload", 5000, () -> StubServer.lastRequest("api/update_profile") != null);
		String id = Statistics.getCurrentGameId();
		assertEquals("Maths|false|9001|" + id + "|ONGOING|2|maamandege|2|3|301|1|false|false|10|None|"
				+ "301_3+maamandege/1/10/100/Easy/Medium/false/false|false|None", StubServer.lastRequest("api/update_profile").get("parentsno"));

		stage.onBackPressed(); // once, before the loading: only the hint
		assertEquals("Click Back again to go to Profiles", lastToast());
		idle(2100);
		GameActivity next = (GameActivity) AppDriver.followNextStarted(stage, 8000);
		assertEquals("Level 2   1/10", text(next, R.id.gameLevel));
		assertEquals(2, currentGame().currentlevel);

		Game saved = currentGame();
		saved.currentlevel = 29; // past the 28th and last point (16 + 12)
		saved.save();
		Activity end = start(AdventureStageActivity.class);
		idleUntil(5000, () -> shadowOf(end).peekNextStartedActivity() != null); // the last point for about 4 s
		assertOpened(CongratulationsActivity.class, nextStarted(end, 0));
		assertEquals("ONGOING 2", currentGame().gamestatus + " " + currentGame().currentNumberOfAdventures);

		Game beyond = currentGame();
		beyond.currentlevel = 31; // further past the last point: the end from the last point
		beyond.save();
		Activity further = start(AdventureStageActivity.class);
		idleUntil(5000, () -> shadowOf(further).peekNextStartedActivity() != null);
		assertOpened(CongratulationsActivity.class, nextStarted(further, 0));
	}

	/** A third world whose length is not stored yet: the stage enters it from the last stored journey. */
	@Test
	public void stageIntoAWorldPastTheStoredLengths() throws Exception {
		Intent toStage = stageIntentAtLevel(23);
		Adventures third = new Adventures();
		third.setId(3L);
		third.setAdventure("maamandege"); // its art is at hand
		third.setAdventureindex(3);
		third.save();
		// the second world's last 6 points become the third world, after 16 + 6 points: level 23
		Coordinates row = Select.from(Coordinates.class).where(Condition.prop("adventure").eq(2)).orderBy("coordinatesindex").list().get(1);
		row.setAdventure(3);
		row.save();
		start(AdventureStageActivity.class, toStage);
		assertTrue(currentGame().startedNewAdventure);
	}

	/**
	 * Level 16 to 17 leaves the 16-level world: the continue screen, then the 12-level world with
	 * no 16-level sprites, rewards index 5 kept, the topic choice offered; the record takes the
	 * new-adventure branch (world, rewards index 0, flags) and drops the spaces of purchased items.
	 */
	@Test
	public void stageIntoTheTwelveLevelWorld() throws Exception {
		Intent toStage = stageIntentAtLevel(17);
		Statistics.storeListOfPurchasedItems("star, moon");
		AdventureStageActivity stage = start(AdventureStageActivity.class, toStage.putExtra("rewardsIndex", 5));
		pumpUntil("the record upload", 5000, () -> StubServer.lastRequest("api/update_profile") != null);
		assertEquals("Maths|false|9001|" + currentGame().getId() + "|ONGOING|2|mlimani|17|3|301|0|true|false|10|star,moon|"
				+ "301_3+maamandege/1/10/100/Easy/Medium/false/false|false|None", StubServer.lastRequest("api/update_profile").get("parentsno"));
		assertEquals(12, Statistics.getJourneyLength());

		ViewFlipper flipper = (ViewFlipper) stage.findViewById(R.id.viewFlipper);
		idleUntil(5000, () -> flipper.getDisplayedChild() == 1); // the last point of the old world for about 4 s
		assertEquals("mlimani", Statistics.getWorld());
		stage.findViewById(R.id.btnnext).performClick();
		assertEquals(0, flipper.getDisplayedChild());
		idle(1600);
		Intent next = nextStarted(stage, 8000);
		assertOpened(GameActivity.class, next);
		assertEquals("17 5 false true", next.getIntExtra("levelIndex", 0) + " " + next.getIntExtra("rewardsIndex", -1) + " "
				+ next.getBooleanExtra("loadSpritesAfter16Levels", true) + " " + next.getBooleanExtra("startedNewAdventure", false));
		assertFalse(currentGame().skipSubtopicDialogueLoad);
	}

	/** Every third level (4, 7, ...) the stage clears the flag and the level first offers the topics; rewards past 5 wrap to 0. */
	@Test
	public void everyThirdLevelOffersTheTopicsAndRewardsWrap() throws Exception {
		Intent toStage = stageIntentAtLevel(7);
		AdventureStageActivity stage = start(AdventureStageActivity.class, toStage.putExtra("rewardsIndex", 6));
		idle(2100);
		Intent next = nextStarted(stage, 8000);
		assertOpened(GameActivity.class, next);
		assertEquals("7 0 true", next.getIntExtra("levelIndex", 0) + " " + next.getIntExtra("rewardsIndex", -1) + " "
				+ next.getBooleanExtra("loadSpritesAfter16Levels", false));

		GameActivity level7 = start(GameActivity.class, next);
		Dialog topics = dialog();
		assertTrue(topics.isShowing());
		ListView list = (ListView) topics.findViewById(R.id.gameTopicsList);
		assertEquals(2, list.getAdapter().getCount());
		View reused = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals("Shapes", ((TextView) reused.findViewById(R.id.topiclabel)).getText().toString());
		list.performItemClick(null, 1, 1);
		idle(200);
		assertFalse(topics.isShowing());
		assertEquals("302 true", currentGame().currenttopic + " " + currentGame().skipSubtopicDialogueLoad);
		assertEquals("Level 7   1/10", text(level7, R.id.gameLevel));
	}

	/** A new world: the offer, its download, then the button takes the game back to ONGOING and opens the stage. */
	@Test
	public void newWorldOfferDownloadsItAndPlaysOn() throws Exception {
		openGame();
		Game game = currentGame();
		game.gamestatus = "FINISHED";
		game.save();
		// the second world is new to this device, and an earlier look at the server saw it
		Statistics.storeCurrentNumberOfAdventureAssets(1);
		Statistics.storeJourneysLengthArray("[16]");
		Coordinates.deleteAll(Coordinates.class, "adventure = ?", "2");
		Constants.newAdventureAssetsAvailable = true;
		Robolectric.buildActivity(CongratulationsActivity.class).setup().pause().stop().destroy(); // left at once
		idle(10000);
		assertFalse(dialog().isShowing()); // no intro step or offer of the screen left
		CongratulationsActivity done = start(CongratulationsActivity.class);
		idle(10000);
		dialog().findViewById(R.id.accept).performClick();
		Dialog download = dialog();
		Robolectric.buildIntentService(AdventureService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().handleIntent();
		pumpUntil("the download", 10000, () -> !download.isShowing());
		done.findViewById(R.id.nextStepsButton).performClick();
		assertOpened(AdventureStageActivity.class, nextStarted(done, 0));
		assertEquals("ONGOING 2", currentGame().gamestatus + " " + currentGame().currentNumberOfAdventures);
	}

	/** Stars, balloons, the reward dialog (6-character code, game and profile ids), FINISHED, Done -> Profiles. */
	@Test
	public void congratulations() throws Exception {
		openGame();
		CongratulationsActivity done = start(CongratulationsActivity.class);
		Button next = (Button) done.findViewById(R.id.nextStepsButton);
		assertEquals(View.INVISIBLE, next.getVisibility());
		idle(4900);
		assertEquals(View.INVISIBLE, done.findViewById(R.id.congratulationView).getVisibility());
		// about 5 s: the congratulation; 8 s: the balloons; 9.6 s: stars, avatar and the button
		for (int id : new int[]{R.id.congratulationView, R.id.balloonsView, R.id.bronzeStar, R.id.silverStar, R.id.goldStar,
				R.id.profileImage, R.id.nextStepsButton}) {
			final View view = done.findViewById(id);
			idleUntil(6000, () -> view.getVisibility() == View.VISIBLE);
		}
		assertTrue(particles(done) > 0);
		done.onBackPressed(); // once: only the hint
		assertEquals("Click again to go to Profiles page", lastToast());
		assertNull(shadowOf(done).peekNextStartedActivity());

		next.performClick();
		Dialog reward = dialog();
		assertTrue(reward.isShowing());
		String id = Statistics.getCurrentGameId();
		String code = rewardCode("AMANI9" + id + "9001");
		assertEquals("Unique Code: " + code, text(reward, R.id.newCodeText));
		assertEquals("Game Id: " + id, text(reward, R.id.gameIdText));
		assertEquals("Profile Id: 9001", text(reward, R.id.profileIdText));
		assertEquals(code, Statistics.getPlayerSpecialCode(id + "_PLAYERS_SPECIAL_CODE"));

		reward.findViewById(R.id.cancelButton).performClick();
		assertFalse(reward.isShowing());
		assertEquals("FINISHED", currentGame().gamestatus);
		assertEquals("Done", next.getText().toString());
		next.performClick();
		assertOpened(ProfilesActivity.class, nextStarted(done, 0));
	}

	/** The reward code: 6 upper-case hex characters of a double SHA-256 of name, age, game and profile id; kept for later visits. */
	@Test
	public void rewardCodeIsSixCharactersAndKept() throws Exception {
		openGame();
		Game game = currentGame();
		game.gamestatus = "FINISHED";
		game.save();
		Statistics.saveName("Amani K"); // spaces are dropped
		CongratulationsActivity first = start(CongratulationsActivity.class);
		first.findViewById(R.id.nextStepsButton).performClick();
		String code = rewardCode("AMANIK9" + game.getId() + "9001");
		assertTrue(code, code.matches("[0-9A-F]{6}"));
		assertEquals("Unique Code: " + code, text(dialog(), R.id.newCodeText));

		Statistics.saveName("Zuri");
		CongratulationsActivity again = start(CongratulationsActivity.class);
		again.findViewById(R.id.nextStepsButton).performClick();
		assertEquals("Unique Code: " + code, text(dialog(), R.id.newCodeText));
	}

	private static final int GREEN = Color.parseColor("#4CAF50");
	private static final int RED = Color.parseColor("#F44336");

	/** The stars and balloons: ImageViews of the particle drawables added over the content. */
	/** Plays level 1 to the end and returns the intent that opens the stage, with the Game row moved to the given level. */
	private static Intent stageIntentAtLevel(int level) throws Exception {
		GameActivity game = openGame();
		playLevel(game, 10);
		idle(3000);
		Intent toStage = nextStarted(game, 0);
		Game saved = currentGame();
		saved.currentlevel = level;
		saved.save();
		return toStage;
	}

	private static int particles(Activity screen) {
		ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
		int count = 0;
		for (int i = 0; i < decor.getChildCount(); i++) {
			count += decor.getChildAt(i) instanceof ImageView ? 1 : 0;
		}
		return count;
	}

	private static String rewardCode(String details) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		String twice = hex(sha.digest(hex(sha.digest(details.getBytes())).getBytes()));
		StringBuilder code = new StringBuilder();
		for (int i = 7; i <= 42; i += 7) {
			code.append(twice.charAt(i));
		}
		return code.toString().toUpperCase();
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}

	/** The animation puts its view at (x, y) ms into the move (without ending it). */
	private static void assertAt(float x, float y, Animation move, long ms) {
		Transformation t = new Transformation();
		move.getTransformation(move.getStartTime() + ms, t);
		float[] values = new float[9];
		t.getMatrix().getValues(values);
		assertEquals(x, values[Matrix.MTRANS_X], 1);
		assertEquals(y, values[Matrix.MTRANS_Y], 1);
	}

	private static String topicKey() {
		return Statistics.getCurrentGameId() + "," + TOPIC;
	}

	private static String difficulty() {
		return Statistics.getSubtopicDifficulty(topicKey() + ",Difficulty");
	}

	private static int color(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}
}
