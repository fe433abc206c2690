/*
 * Walks the registration flow against the stub server: from the profiles screen through the
 * language menu, step 1's name and age, creation of the profile on the server, and the gender and
 * avatar upload, to Play opening the subjects list. A second test checks step 1's validation
 * rules. Both tests compare what the stub received with what the app stored in Statistics, the
 * local Profile table and the stub's own profile map.
 */
package com.telnevio.quizapp;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.telnevio.quizapp.model.Profile;
import com.telnevio.quizapp.registration.RegistrationActivity;
import com.telnevio.quizapp.stubserver.AppDriver;
import com.telnevio.quizapp.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest extends JobsTestBase {

	/** Create profile -> language -> step 1 -> server profile -> gender and avatar -> step 4 -> Play. */
	@Test
	public void createProfile() throws Exception {
		ProfilesActivity profiles = start(ProfilesActivity.class);
		profiles.findViewById(R.id.createProfileButton).performClick();
		Activity languageMenu = AppDriver.followNextStarted(profiles, 2000);
		assertTrue(languageMenu instanceof LanguageMenu);
		languageMenu.findViewById(R.id.kiswahiliButton).performClick();
		// Choosing Kiswahili stores the language code that is later sent with the profile.
		assertEquals("SWA", Statistics.getLanguage());

		final RegistrationActivity registration = (RegistrationActivity) AppDriver.followNextStarted(languageMenu, 2000);
		final ViewPager pager = (ViewPager) registration.findViewById(R.id.view_pager_reg);
		fillStep1(registration, "Amina", "9");
		// The pager moves to page 1 only once the server has created the profile.
		pumpUntil("the profile to be created", 10000, () -> pager.getCurrentItem() == 1);
		Map<String, String> sent = StubServer.lastRequest("app/create_new_profile");
		// A location lookup was requested; the country is sent as Kenya and the parent account as
		// the saved code.
		assertTrue(StubServer.received().contains("ip-api.com/json"));
		assertEquals("Amina", sent.get("name"));
		assertEquals("9", sent.get("age"));
		assertEquals("SWA", sent.get("language"));
		assertEquals("DEMO42", sent.get("parentaccount"));
		assertEquals("Kenya", sent.get("country"));
		// The new profile's id is stored as a string, and both the local row and the stub's copy
		// carry the name.
		Profile stored = Profile.findById(Profile.class, Long.parseLong(Statistics.getProfile()));
		assertEquals("Amina", stored.getName());
		assertEquals("Amina", StubServer.profiles().get(Statistics.getProfile()).get("name"));

		registration.findViewById(R.id.malegender).performClick();
		// 1.3 s of pumping after the gender click brings up the avatar dialog.
		AppDriver.pump(1300);
		Dialog avatarDialog = ShadowDialog.getLatestDialog();
		assertTrue(avatarDialog.isShowing());
		GridView grid = (GridView) avatarDialog.findViewById(R.id.avatargridview);
		assertTrue(grid.getAdapter().getCount() > 0);
		// Cell 0 is passed as the recycled view for position 1 and must be relabelled; labels
		// count from 1.
		View recycled = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
		assertEquals("2", ((TextView) recycled.findViewById(R.id.grid_item_label)).getText().toString());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// An error status and a reply with no status are both refused in the same way: a toast
		// appears, page 1 is kept and no avatar is saved. The gender is clicked again to reopen
		// the dialog for the next try.
		for (String refusal : new String[]{"{\"status\":\"error\"}", "{}"}) { // refused; a reply without status
			StubServer.replies().put("api/update_profile_pic", refusal);
			ShadowToast.reset();
			avatarDialog.findViewById(R.id.finish).performClick();
			pumpUntil("the refused upload", 10000, () -> "Cannot save Profile now. Please try again later".equals(lastToast()));
			assertEquals(1, pager.getCurrentItem());
			assertEquals("", Statistics.getAvatar());
			registration.findViewById(R.id.malegender).performClick(); // again: the same avatar is still picked
			AppDriver.pump(1300);
		}
		// Without the override the upload succeeds, and the pager reaches page 2.
		StubServer.replies().remove("api/update_profile_pic");
		avatarDialog.findViewById(R.id.finish).performClick();
		pumpUntil("the avatar upload", 10000, () -> pager.getCurrentItem() == 2);
		String avatar = StubServer.lastRequest("api/update_profile_pic").get("avatar");
		// The avatar is a path into the boy avatar assets, and it is stored both locally and on
		// the stub.
		assertTrue(avatar, avatar.startsWith("file:///android_asset/avatars_boy/"));
		assertEquals("boy", Statistics.getGender());
		assertEquals(avatar, Profile.findById(Profile.class, Long.parseLong(Statistics.getProfile())).getAvatar());
		assertEquals(avatar, StubServer.profiles().get(Statistics.getProfile()).get("avatar"));

		assertEquals("Amina", ((TextView) registration.findViewById(R.id.username)).getText().toString());
		registration.findViewById(R.id.play).performClick();
		assertOpened(SubjectsActivity.class, nextStarted(registration, 0));
	}

	/** Step 1 rules: field errors for a bad name/age, a toast outside 6-16, 15-16 accepted as 14. */
	@Test
	public void step1Validation() throws Exception {
		RegistrationActivity registration = start(RegistrationActivity.class);
		// An empty name and a non-numeric age both set field errors.
		fillStep1(registration, "", "0x");
		assertNotNull(((EditText) registration.findViewById(R.id.editName)).getError());
		assertNotNull(((EditText) registration.findViewById(R.id.editAge)).getError());

		// 17 passes the field check but fails the 6-16 range, so only a toast appears and no
		// request is sent.
		fillStep1(registration, "Amina", "17");
		assertNull(((EditText) registration.findViewById(R.id.editAge)).getError());
		assertEquals("Please enter age within 6-16 age range", lastToast());
		AppDriver.pump(300);
		assertTrue(StubServer.received().isEmpty());

		// 16 is accepted but sent as "14".
		fillStep1(registration, "Amina", "16");
		pumpUntil("the profile request", 10000, () -> StubServer.received().contains("app/create_new_profile"));
		assertEquals("14", StubServer.lastRequest("app/create_new_profile").get("age"));
	}

	private static void fillStep1(Activity registration, String name, String age) {
		((EditText) registration.findViewById(R.id.editName)).setText(name);
		((EditText) registration.findViewById(R.id.editAge)).setText(age);
		// Next submits both fields, so each call tries step 1 afresh.
		View next = registration.findViewById(R.id.btnnext);
		next.performClick();
	}
}
