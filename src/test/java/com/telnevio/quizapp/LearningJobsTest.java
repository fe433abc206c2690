/*
 * Robolectric tests that drive the learning path one screen at a time (Subjects, Topics,
 * AdventureHome) against the stub server set up in JobsTestBase, with no earlier screen in front
 * of them. Each test seeds Statistics and database rows directly and starts a single screen with
 * start. It pumps the main looper until the grid fills, then checks what the screen requested
 * through StubServer, what it stored in the ORM tables, which toast it showed and which screen it
 * started. The next screen is read with nextStarted, where a timeout of 0 means the start must
 * already have happened synchronously.
 */
package com.telnevio.quizapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.gamewizard.GameActivity;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.Questions;
import com.telnevio.quizapp.model.Subject;
import com.telnevio.quizapp.model.Subtopic;
import com.telnevio.quizapp.services.AdventureService;
import com.telnevio.quizapp.stubserver.AppDriver;
import com.telnevio.quizapp.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LearningJobsTest extends JobsTestBase {

	/** The age group's subjects are fetched, Maths unlocked, a locked one toasts, Maths opens Topics. */
	@Test
	public void subjects() throws Exception {
		// This age id is sent to the server as the "age_id" parameter, and the assertion on the
		// request below checks for exactly this value.
		Statistics.saveAgeId(2);
		SubjectsActivity screen = start(SubjectsActivity.class);
		final GridView grid = (GridView) screen.findViewById(R.id.subjectsGrid);
		pumpUntil("the subjects", 10000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		assertEquals("2", StubServer.lastRequest("quiz/get_subjectsbyuser").get("age_id"));
		List<Subject> subjects = Subject.listAll(Subject.class);
		// The order of the two stored subject rows is not fixed, so the Maths index is computed.
		// If row 0 is Maths then maths = 0 and the other subject is 1 - maths = 1; otherwise maths
		// = 1 and the other is 0.
		int maths = subjects.get(0).getSubject().equals("Maths") ? 0 : 1;
		assertEquals("UNLOCKED", subjects.get(maths).getLockStatus());
		assertEquals("LOCKED", subjects.get(1 - maths).getLockStatus());

		// The inner getView builds the locked subject's cell, which is then passed as convertView
		// for Maths. The assertions show the adapter rewrites the label and clears the lock
		// drawable on a recycled cell instead of keeping the locked cell's image.
		View reused = grid.getAdapter().getView(maths, grid.getAdapter().getView(1 - maths, null, grid), grid);
		assertEquals("Maths", ((TextView) reused.findViewById(R.id.subjectlabel)).getText().toString());
		assertNull(((ImageView) reused.findViewById(R.id.lock)).getDrawable());

		// Tapping the locked subject only toasts, so nextStarted with no wait returns null.
		tap(grid, 1 - maths);
		assertEquals("This subject is locked", lastToast());
		assertNull(nextStarted(screen, 0));
		tap(grid, maths);
		// Statistics keeps the subject's server id "3", not its grid position.
		assertEquals("3", Statistics.getSubject());
		assertOpened(TopicsActivity.class, nextStarted(screen, 0));
	}

	/** Rules: stored subjects are not fetched again and only the own age group shows; offline with none stored toasts. */
	@Test
	public void subjectsStoredOrOffline() throws Exception {
		// There are two stored Maths rows for age groups 2 and 1. The count is read right after
		// start without pumping, so the grid is filled from stored rows and shows only the row
		// matching age id 2.
		saveSubject("3", "Maths", "2");
		saveSubject("1", "Maths", "1");
		Statistics.saveAgeId(2);
		GridView grid = (GridView) start(SubjectsActivity.class).findViewById(R.id.subjectsGrid);
		assertEquals(1, grid.getAdapter().getCount());

		// Offline, with nothing stored for age group 3, the grid is empty. The empty received list
		// also covers the first start, which likewise sent no request.
		setOnline(false);
		Statistics.saveAgeId(3);
		grid = (GridView) start(SubjectsActivity.class).findViewById(R.id.subjectsGrid);
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals("No Internet Connection", lastToast());
		assertTrue(StubServer.received().isEmpty());
	}

	/** First visit downloads questions and subtopics behind a progress dialog; a full topic opens AdventureHome. */
	@Test
	public void topics() throws Exception {
		Statistics.saveSubject("3");
		TopicsActivity screen = start(TopicsActivity.class);
		// The newest dialog right after start is the download progress dialog, and it must be
		// closed once the grid has its two topics.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		final GridView grid = (GridView) screen.findViewById(R.id.topics);
		pumpUntil("the topics", 20000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		assertFalse(progress.isShowing());
		assertEquals("3", StubServer.lastRequest("quiz/get_questions_by_subject").get("subject"));
		assertEquals("3", StubServer.lastRequest("quiz/get_subtopics_by_subjects").get("subject"));
		// Subject 3 is now recorded as loaded, and topicDownloadThreshold relies on that list to
		// skip the subject download.
		assertEquals("3", Statistics.getLoadedListOfSubjects());
		assertTrue(questions(301) > 10);

		List<Subtopic> subtopics = Subtopic.listAll(Subtopic.class);
		View reused = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
		assertEquals(subtopics.get(1).getSubtopic(), ((TextView) reused.findViewById(R.id.grid_topics)).getText().toString());
		// Subtopic rows come back in no fixed order, so the tap goes to whichever position holds
		// topic 301.
		tap(grid, subtopics.get(0).getId() == 301 ? 0 : 1);
		assertEquals("301", Statistics.getSubtopic());
		assertOpened(AdventureHomeActivity.class, nextStarted(screen, 0));
	}

	/** A subject without questions toasts and returns to Subjects. */
	@Test
	public void topicsOfEmptySubject() throws Exception {
		// The stub server has no questions for subject 99. The screen clears the saved subject to
		// "" and returns to Subjects, and the 10 s wait covers the asynchronous download.
		Statistics.saveSubject("99");
		TopicsActivity screen = start(TopicsActivity.class);
		assertOpened(SubjectsActivity.class, nextStarted(screen, 10000));
		assertEquals("Sorry, This subject has no questions", lastToast());
		assertEquals("", Statistics.getSubject());

		Statistics.saveSubject("99"); // loaded before, but the server has no topics for it: asked once
		// Marking 99 as loaded skips the question download. After a second of pumping,
		// Collections.frequency over the received paths proves the subtopics request was made
		// exactly once.
		Statistics.saveLoadedSubjectsList("99");
		start(TopicsActivity.class);
		AppDriver.pump(1000);
		assertEquals(1, Collections.frequency(StubServer.received(), "quiz/get_subtopics_by_subjects"));

		// This overrides the reply with a JSON object that has only an "error" key and no
		// "status".
		StubServer.replies().put("quiz/get_questions_by_subject", "{\"error\":\"Database unavailable\"}");
		Statistics.saveSubject("3"); // an answer without a status: the error toast, back to Subjects
		screen = start(TopicsActivity.class);
		assertOpened(SubjectsActivity.class, nextStarted(screen, 10000));
		assertEquals("An error occurred! Choose another subject", lastToast());
	}

	/** A downloaded question without its difficulty is skipped; the dialog closes and the questions after it are stored. */
	@Test
	public void topicsDownloadSkipsAMalformedQuestion() throws Exception {
		// In the template, %d is the question id and %s is either empty or a difficulty field with
		// its trailing comma. Question 1 therefore lacks a difficulty and question 2 is Easy.
		String item = "{\"id\":%d,\"language\":\"English\",%s\"type\":\"True/False\",\"questionContent\":{\"question\":[\"2 × 3 = 6\"]},"
				+ "\"solutionContent\":{\"explanation\":[],\"answer\":true},\"hierarchy\":{\"topic_id\":301,\"subject_id\":3}}";
		StubServer.replies().put("quiz/get_questions_by_subject", "{\"status\":\"ok\",\"data\":["
				+ String.format(item, 1, "") + "," + String.format(item, 2, "\"difficulty\":\"Easy\",") + "]}");
		Statistics.saveSubject("3");
		start(TopicsActivity.class);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The test waits on the dialog closing, which shows the download finished despite the
		// malformed first item.
		pumpUntil("the download", 10000, () -> !progress.isShowing());
		assertEquals(1, questions(301));
	}

	/** Rule: more than 10 local questions open the topic directly; 10 or fewer download the topic first. */
	@Test
	public void topicDownloadThreshold() throws Exception {
		Statistics.saveSubject("3");
		// The subject is marked loaded so that only the topic rule decides whether anything is
		// downloaded.
		Statistics.saveLoadedSubjectsList("3");
		for (long topic : new long[]{301, 302}) {
			Subtopic subtopic = new Subtopic();
			subtopic.setId(topic);
			subtopic.setSubtopic("Topic " + topic);
			subtopic.setSubject(3L);
			subtopic.save();
			// Topic 301 gets 11 questions, one above the threshold, and topic 302 gets exactly 10,
			// which is at the threshold.
			for (int i = 0; i < (topic == 301 ? 11 : 10); i++) {
				new Questions(null, "Q" + i, "", "Easy", 3L, topic, true, "").save();
			}
		}
		TopicsActivity screen = start(TopicsActivity.class);
		tap((GridView) screen.findViewById(R.id.topics), 0);
		assertOpened(AdventureHomeActivity.class, nextStarted(screen, 0));
		// Opening the topic above the threshold sent no request at all.
		assertTrue(StubServer.received().isEmpty());

		TopicsActivity second = start(TopicsActivity.class);
		tap((GridView) second.findViewById(R.id.topics), 1);
		// With only 10 local questions, the topic is downloaded by its id before AdventureHome
		// opens, so the wait can take up to 10 s.
		assertOpened(AdventureHomeActivity.class, nextStarted(second, 10000));
		assertEquals("302", StubServer.lastRequest("quiz/get_questions_by_topic").get("topic"));
		assertEquals("302", Statistics.getSubtopic());
		assertTrue(questions(302) > 10);
	}

	/** The world art comes from AdventureService; Start animates, creates the Game at level 1 and opens GameActivity. */
	@Test
	public void adventureHome() throws Exception {
		Intent service = new Intent(RuntimeEnvironment.getApplication(), AdventureService.class);
		// handleIntent runs the service's work on the test thread. The wait below is for its
		// downloads to leave non-empty art files in files/worlds/maamandege.
		Robolectric.buildIntentService(AdventureService.class, service).create().handleIntent();
		final File world = new File(RuntimeEnvironment.getApplication().getFilesDir(), "worlds/maamandege");
		pumpUntil("the world art", 20000, () -> new File(world, "worlds.png").length() > 0
				&& new File(world, "levelhome.png").length() > 0 && new File(world, "progresstracker.png").length() > 0);
		// These are the values the profile, subject and topic screens would have left in
		// Statistics.
		Statistics.saveProfile("9001");
		Statistics.saveSubject("3");
		Statistics.saveSubtopic("301");

		AdventureHomeActivity screen = start(AdventureHomeActivity.class);
		// A background can only be set once the world art exists on disk.
		assertNotNull(screen.findViewById(R.id.adventure).getBackground());
		assertEquals("maamandege", Statistics.getWorld());
		screen.findViewById(R.id.btnnext).performClick();
		// Up to 15 s of pumping covers the Start animation and the Game creation.
		Intent game = nextStarted(screen, 15000);
		assertOpened(GameActivity.class, game);
		assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0); // else the task is not cleared
		// The extras are read with defaults of 0, so a missing extra fails the assertions.
		assertEquals(1, game.getIntExtra("levelIndex", 0));
		assertEquals(301L, game.getLongExtra("subtopic", 0));
		// The new Game row is found through the id that Start saved in Statistics.
		Game saved = Game.findById(Game.class, Long.parseLong(Statistics.getCurrentGameId()));
		assertEquals(1, saved.currentlevel);
		assertEquals("ONGOING", saved.gamestatus);
		assertEquals("9001", saved.useraccount);
		assertEquals("maamandege", saved.adventure);
	}

	/** Without stored adventures the screen toasts and goes back to Topics. */
	@Test
	public void adventureHomeWithoutWorlds() throws Exception {
		// A fresh run never ran AdventureService, so no adventures are stored.
		Activity screen = start(AdventureHomeActivity.class);
		assertEquals("Couldn't load graphics", lastToast());
		assertOpened(TopicsActivity.class, nextStarted(screen, 0));
		screen.findViewById(R.id.adventureHomeMenu).performClick(); // no music to pause
	}

	/**
	 * The clicked view passed in is a freshly built cell for that position, and the item id is 0.
	 */
	private static void tap(GridView grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
	}

	/**
	 * This counts Questions rows whose subtopic column equals the topic id.
	 */
	private static long questions(long topic) {
		return Select.from(Questions.class).where(Condition.prop("subtopic").eq(topic)).count();
	}

	/**
	 * The subject name is used for both constructor arguments. The account matches the parent code
	 * saved in JobsTestBase.
	 */
	private static void saveSubject(String id, String name, String ageId) {
		Subject subject = new Subject(name, name);
		subject.setSubjectid(id);
		subject.setUseraccount("DEMO42");
		subject.setAgeid(ageId);
		subject.setLockStatus("UNLOCKED");
		subject.save();
	}
}
