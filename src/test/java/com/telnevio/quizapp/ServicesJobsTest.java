/*
 * Robolectric tests that drive the app's services end to end: MessagingService receiving a push,
 * QuestionService importing one subject's questions from the local stub server into the Sugar ORM
 * tables, and PrefManager keeping values across instances. The push test captures local broadcasts
 * and every created media player, then marks the app's process as backgrounded and sends a second
 * message. The import tests start the stub server and may override its reply for the questions
 * endpoint with items built by item(). They then run the intent service and poll until rows
 * appear, and read the stored AnswerOptions back per question through options(), texts() and
 * correct().
 */
package com.telnevio.quizapp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.model.AnswerOptions;
import com.telnevio.quizapp.model.Questions;
import com.telnevio.quizapp.services.QuestionService;
import com.telnevio.quizapp.stubserver.AppDriver;
import com.telnevio.quizapp.stubserver.StubServer;
import com.telnevio.quizapp.ubongoUtils.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push message, question import with its answer-option rules, preference helper. */
@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {

	/**
	 * The exact row counts asserted below rely on each test starting with no stored questions or
	 * options.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pushNotificationInForegroundIsBroadcastWithSound() {
		// Filled by the receiver below with the message extra of each pushNotification broadcast;
		// LocalBroadcastManager delivers through the main looper, so the list is only read after
		// idling it.
		final List<String> messages = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				messages.add(intent.getStringExtra("message"));
			}
		}, new IntentFilter("pushNotification"));
		// Every MediaPlayer the code under test creates is recorded here, so the test can count
		// sound plays and check that the one started is playing.
		final List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// a device with a notification sound and the ringer volume up
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// The notification URI is registered above with a 500 ms duration and no preparation delay
		// because Robolectric's shadow player only accepts data sources it has media info for;
		// create() runs the service's onCreate before any message arrives.
		MessagingService service = Robolectric.buildService(MessagingService.class).create().get();

		service.onMessageReceived(notification("Time to play!"));
		// The broadcast and the sound only show up once the queued main-looper work has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList("Time to play!"), messages);
		assertEquals(1, players.size());
		assertTrue("the notification sound plays", players.get(0).isPlaying());

		// in the background nothing is broadcast
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		// IMPORTANCE_CACHED marks the app's own process as not in the foreground; the second
		// message must then produce neither a broadcast nor a new player, so both counts stay at
		// 1.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		service.onMessageReceived(notification("Later"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, messages.size());
		assertEquals(1, players.size());
	}

	/** Question import, and the index-answer and true/false rules checked against the sums the stand-in serves. */
	@Test
	public void questionServiceStoresTheSubjectsQuestionsAndOptions() {
		server();
		importQuestions("3");
		// The service must pass the subject id from the intent extra on as the subject request
		// parameter.
		assertEquals("3", StubServer.lastRequest("portal/get_questions_by_subject").get("subject"));
		List<Questions> questions = Questions.listAll(Questions.class);
		assertEquals(108, questions.size()); // 72 sums and 36 shape questions, English and Kiswahili
		// Matches "a × b" for a multiple-choice sum and "a × b = c" for a true/false statement;
		// find() accepts the pattern anywhere in the question text.
		Pattern sum = Pattern.compile("(\\d+) × (\\d+)(?: = (\\d+))?");
		int checked = 0;
		for (Questions question : questions) {
			assertEquals(3L, (long) question.getSubject());
			List<AnswerOptions> options = options(question);
			Matcher m = sum.matcher(question.getQuestion());
			// Only sums on subtopic 301 get the answer check; shape questions and texts without
			// the pattern still had their subject checked above.
			if (question.getSubtopic() != 301L || !m.find()) {
				continue;
			}
			// For "6 × 7" the product is 42, so a multiple-choice item expects the option "42".
			int product = Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2));
			String expected;
			if (m.group(3) == null) {
				expected = String.valueOf(product); // multiple choice: the option at the answer index
				assertEquals(4, options.size());
			} else {
				// For "6 × 7 = 41" truth is false, so English expects FALSE and any other language
				// SI KWELI; the three options must also come in the fixed order with the fixed
				// third text.
				boolean truth = product == Integer.parseInt(m.group(3));
				boolean english = question.getLanguage().equals("English");
				expected = english ? (truth ? "TRUE" : "FALSE") : (truth ? "KWELI" : "SI KWELI");
				assertEquals(english ? "[TRUE, FALSE, No Answer]" : "[KWELI, SI KWELI, SIJUI]", texts(options).toString());
			}
			// Exactly one option may carry the correct flag and its text must equal the expected
			// one; the question text serves as the failure message.
			assertEquals(question.getQuestion(), "[" + expected + "]", correct(options).toString());
			checked++;
		}
		// All 72 sums must have reached the check, so none slipped past the pattern or the
		// subtopic filter.
		assertEquals(72, checked);
	}

	/** Duplicated choices: the first holds the correct text and is not stored itself. French items are skipped. */
	@Test
	public void duplicatedChoicesAndFrenchItems() {
		server();
		// Three hand-made items replace the default reply: 901 lists 5 twice (first in bold tags)
		// with answer index 0, 902 is French, and 903 is a plain four-choice item.
		StubServer.replies().put("portal/get_questions_by_subject", "{\"status\":\"ok\",\"data\":["
				+ item(901, "English", "[\"<b>5</b>\",\"7\",\"5\",\"8\"]", "[0]")
				+ "," + item(902, "French", "[\"1\",\"2\",\"3\",\"4\"]", "[1]")
				+ "," + item(903, "English", "[\"1\",\"2\",\"3\",\"4\"]", "[1]") + "]}");
		importQuestions("3");
		// Ordered by server id so 901 comes first and 903 second.
		List<Questions> questions = Select.from(Questions.class).orderBy("serverqid").list();
		assertEquals(2, questions.size());
		assertEquals(903L, questions.get(1).getServerqid());
		List<AnswerOptions> duplicated = options(questions.get(0));
		// The bold first choice is not stored, and the later plain "5" carries the correct flag
		// instead.
		assertEquals("[7, 5, 8]", texts(duplicated).toString());
		assertEquals("[5]", correct(duplicated).toString());
	}

	/** An item with a bad answer index is skipped whole and the items after it are stored; five distinct choices keep their answer. */
	@Test
	public void badItemIsSkippedAndFiveChoicesAreKept() {
		server();
		// 904 gives its answer as a string instead of an index; 905 has five choices and index 2.
		StubServer.replies().put("portal/get_questions_by_subject", "{\"status\":\"ok\",\"data\":["
				+ item(904, "English", "[\"1\",\"2\",\"3\",\"4\"]", "[\"two\"]")
				+ "," + item(905, "English", "[\"1\",\"2\",\"3\",\"4\",\"5\"]", "[2]") + "]}");
		importQuestions("3");
		List<Questions> questions = Questions.listAll(Questions.class);
		assertEquals(1, questions.size());
		assertEquals(905L, questions.get(0).getServerqid());
		List<AnswerOptions> options = options(questions.get(0));
		assertEquals("[1, 2, 3, 4, 5]", texts(options).toString());
		// The answer index is zero-based: index 2 picks the third choice, "3".
		assertEquals("[3]", correct(options).toString());
		// Counting every stored option shows that none of 904's choices were saved before it was
		// rejected.
		assertEquals(5, AnswerOptions.count(AnswerOptions.class));
	}

	@Test
	public void prefManagerStoresCountsAndPhoneNumber() {
		PrefManager prefs = new PrefManager(app);
		// Nothing has been stored yet, so the getter gives null.
		assertEquals(null, prefs.getUserPhoneNumber());
		prefs.setNumberOfQuestions("10");
		prefs.setPlayedSessionsQuestions("30");
		prefs.setUserPhoneNumber("+255700000001");
		// A second instance reads what the first wrote, so the values live in the shared
		// preferences and not in instance fields.
		PrefManager again = new PrefManager(app);
		assertEquals("10", again.getNumberOfQuestions());
		assertEquals("30", again.getPlayedSessionsQuestions());
		assertEquals("+255700000001", again.getUserPhoneNumber());
	}

	private static RemoteMessage notification(String body) {
		Bundle bundle = new Bundle();
		// With the e flag set, RemoteMessage treats the bundle as a notification message and
		// builds its body from the gcm.notification.body key.
		bundle.putString("gcm.notification.e", "1");
		bundle.putString("gcm.notification.body", body);
		return new RemoteMessage(bundle);
	}

	private static void server() {
		// Called at the start of each import test, before any reply override is put.
		AppDriver.startServer();
		StubServer.reset();
	}

	private void importQuestions(String subjectId) {
		Intent intent = new Intent(app, QuestionService.class).putExtra("subjectId", subjectId);
		// The service's intent handling runs on the test thread, but the stored rows may appear
		// later, hence the polling below.
		Robolectric.buildIntentService(QuestionService.class, intent).create().handleIntent();
		// Waits up to 10 seconds for the stub server to log the questions request and for at least
		// one question row to exist; AppDriver.pump(50) runs between checks, and the test fails
		// once the deadline passes.
		long end = System.currentTimeMillis() + 10000;
		while (StubServer.lastRequest("portal/get_questions_by_subject") == null || Questions.count(Questions.class) == 0) {
			assertTrue("no questions stored", System.currentTimeMillis() < end);
			AppDriver.pump(50);
		}
	}

	private static String item(long id, String language, String choices, String answer) {
		// replaceAll wraps each quoted choice in a content object, so ["1","2"] becomes
		// [{"content":"1"},{"content":"2"}]; every item is placed on topic 301 of subject 3.
		return "{\"id\":" + id + ",\"language\":\"" + language + "\",\"difficulty\":\"Easy\",\"type\":\"Multiple Choice\","
				+ "\"questionContent\":{\"question\":[\"Which?\"],\"answerChoices\":" + choices.replaceAll("(\"[^\"]*\")", "{\"content\":$1}")
				+ "},\"solutionContent\":{\"explanation\":[\"Because\"],\"answer\":" + answer + "},"
				+ "\"hierarchy\":{\"topic_id\":301,\"subject_id\":3}}";
	}

	private static List<AnswerOptions> options(Questions question) {
		// Rows whose question column holds this question's id, ordered by id so they come back in
		// the order they were saved.
		return Select.from(AnswerOptions.class).where(Condition.prop("question").eq(question.getId())).orderBy("id").list();
	}

	private static List<String> texts(List<AnswerOptions> options) {
		List<String> texts = new ArrayList<>();
		for (AnswerOptions option : options) {
			texts.add(option.getAnswer());
		}
		return texts;
	}

	/**
	 * Comparing this list to a one-element string also proves that exactly one option is flagged
	 * correct.
	 */
	private static List<String> correct(List<AnswerOptions> options) {
		List<String> texts = new ArrayList<>();
		for (AnswerOptions option : options) {
			if (option.isCorrect()) {
				texts.add(option.getAnswer());
			}
		}
		return texts;
	}
}
