/*
 * Checks the leaderboard and the two about screens. The leaderboard tests seed extra profiles with
 * ages and scores into the stub, set the player's age and open the screen. Each grid row is then
 * read as "name score" once the adapter appears, and the age decides which profiles are listed.
 * Each about screen shows the text for the saved language, and its close button starts the screen
 * named in the RETURN_CLASS extra.
 */
package com.telnevio.quizapp;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.telnevio.quizapp.stubserver.AppDriver;
import com.telnevio.quizapp.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScoresAndAboutJobsTest extends JobsTestBase {

	/** The own age group's top scores in server order; Close returns to the caller. */
	@Test
	public void leaderBoard() throws Exception {
		// Age 11 lists only ages 9 to 11: the profiles aged 10 and 11 and the seed profile's 17
		// points, in the order the server sends them.
		seedScores();
		Statistics.saveAge("11");
		LeaderBoardActivity screen = start(LeaderBoardActivity.class, returningTo(LeaderBoardActivity.class, "SubjectsActivity"));
		assertEquals("[Zawadi 300, Neema 120, Amani 17]", rows(screen).toString());
		GridView grid = (GridView) screen.findViewById(R.id.scoresGrid);
		// Row 0 is passed as the recycled view for position 1; the index label counts from 1 and
		// ends with a dot.
		View row = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid); // a scrolled, recycled row
		assertEquals("2. Neema 120", ((TextView) row.findViewById(R.id.index)).getText() + " "
				+ ((TextView) row.findViewById(R.id.username)).getText() + " " + ((TextView) row.findViewById(R.id.score)).getText());
		// Close opens the screen named in RETURN_CLASS.
		screen.findViewById(R.id.cancelLeaderBoard).performClick();
		assertOpened(SubjectsActivity.class, nextStarted(screen, 0));
	}

	/** Rules: ages up to 8 see group 1, 12 and over group 3; offline makes no request. */
	@Test
	public void leaderBoardAgeGroupsAndOffline() throws Exception {
		seedScores();
		Statistics.saveAge("8");
		// Age 8 lists only the profile aged 7, and age 12 only the profile aged 13.
		assertEquals("[Baraka 500]", rows(start(LeaderBoardActivity.class)).toString());
		Statistics.saveAge("12");
		assertEquals("[Juma 45]", rows(start(LeaderBoardActivity.class)).toString());

		// Requests are cleared first so that the empty check covers only the offline screen, whose
		// grid never gets an adapter.
		StubServer.received().clear();
		setOnline(false);
		LeaderBoardActivity offline = start(LeaderBoardActivity.class);
		assertEquals("There's no internet connectivity", lastToast());
		AppDriver.pump(300);
		assertTrue(StubServer.received().isEmpty());
		assertNull(((GridView) offline.findViewById(R.id.scoresGrid)).getAdapter());
	}

	/** About game in Kiswahili, About us in English; each returns to its RETURN_CLASS. */
	@Test
	public void aboutScreens() throws Exception {
		Statistics.saveLanguage("SWA");
		AboutGame game = start(AboutGame.class, returningTo(AboutGame.class, "AdventureHomeActivity"));
		// Kiswahili hides the English text as GONE, whereas on About us, English hides the
		// Kiswahili text as INVISIBLE.
		assertEquals(View.VISIBLE, game.findViewById(R.id.swahilitext).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.englishtext).getVisibility());
		game.findViewById(R.id.cancelAboutGame).performClick();
		assertOpened(AdventureHomeActivity.class, nextStarted(game, 0));

		Statistics.saveLanguage("ENG");
		AboutUsActivity us = start(AboutUsActivity.class, returningTo(AboutUsActivity.class, "SubjectsActivity"));
		assertEquals(View.VISIBLE, us.findViewById(R.id.englishtext).getVisibility());
		assertEquals(View.INVISIBLE, us.findViewById(R.id.swahilitext).getVisibility());
		us.findViewById(R.id.cancelAboutUs).performClick();
		assertOpened(SubjectsActivity.class, nextStarted(us, 0));
	}

	private static Intent returningTo(Class<?> screen, String caller) {
		// RETURN_CLASS holds the caller's bare class name.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("RETURN_CLASS", caller);
	}

	/** Beside the seed profile Amani (age 9, 17 points in its saved-game record). */
	private static void seedScores() {
		seedScore("9101", "Zawadi", "10", "300");
		seedScore("9102", "Baraka", "7", "500");
		seedScore("9103", "Neema", "11", "120");
		seedScore("9104", "Juma", "13", "45");
	}

	private static void seedScore(String id, String name, String age, String score) {
		Map<String, String> profile = new LinkedHashMap<>();
		// Fields the leaderboard never reads are left empty; the rows use id, name, age and score.
		for (String key : new String[]{"parentsno", "parentaccount", "avatar", "language", "country"}) {
			profile.put(key, "");
		}
		profile.put("id", id);
		profile.put("name", name);
		profile.put("age", age);
		profile.put("score", score);
		StubServer.profiles().put(id, profile);
	}

	/** "name score" of each leaderboard row, once the scores have arrived. */
	private static List<String> rows(LeaderBoardActivity screen) throws Exception {
		// Waits up to 10 s for the adapter, then builds each row fresh with no recycled view.
		final GridView grid = (GridView) screen.findViewById(R.id.scoresGrid);
		pumpUntil("the scores", 10000, () -> grid.getAdapter() != null);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View row = grid.getAdapter().getView(i, null, grid);
			rows.add(((TextView) row.findViewById(R.id.username)).getText() + " "
					+ ((TextView) row.findViewById(R.id.score)).getText());
		}
		return rows;
	}
}
