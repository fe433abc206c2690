/*
 * Gives subclasses a shared frame and a menu dialog built in openMenu. Each of the five menu
 * buttons opens its screen with the caller's name; the change-subject button swaps the entries for
 * the profile's subjects, and picking one goes through chooseSubject, which subclasses also call
 * from their own grids. Every navigation passes through startScreen, which closes the menu and
 * finishes this activity.
 */
package com.telnevio.quizapp.drawers;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.AboutGame;
import com.telnevio.quizapp.AboutUsActivity;
import com.telnevio.quizapp.EditProfileActivity;
import com.telnevio.quizapp.GameStatistics;
import com.telnevio.quizapp.LeaderBoardActivity;
import com.telnevio.quizapp.R;
import com.telnevio.quizapp.Statistics;
import com.telnevio.quizapp.TopicsActivity;
import com.telnevio.quizapp.Utils;
import com.telnevio.quizapp.adapters.SubjectsChangeAdapter;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.Subject;

import java.util.List;

/**
 * Parent of the game screens: sets a layout whose FrameLayout content_frame the subclasses inflate
 * their content into, and opens the menu. Each menu screen gets RETURN_CLASS = the caller's name
 * and restarts the caller when it closes.
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * Set by openMenu and read by addMenuEntry, showSubjectsList and startScreen, so openMenu must
	 * run before the first two; it stays null on a screen whose menu was never opened.
	 */
	private Dialog menuDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses call super.onCreate before looking up content_frame, since this layout
		// provides it.
		setContentView(R.layout.activity_base);
	}

	public void openMenu(final String callerName) {
		Utils.log("openMenu " + callerName);
		boolean swahili = Statistics.getLanguage().equalsIgnoreCase("SWA");
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");
		Typeface gotham = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");

		// A new dialog is built on every call and replaces the reference to any earlier one.
		menuDialog = new Dialog(this, R.style.DialogTheme);
		menuDialog.setContentView(R.layout.base_menu);

		TextView heading = (TextView) menuDialog.findViewById(R.id.menuHeading);
		heading.setTypeface(typeFace);
		heading.setText(swahili ? "Menyu" : "Menu");

		addMenuEntry(R.id.menuStatistics, swahili ? "Takwimu" : "Statistics", GameStatistics.class, callerName, gotham);
		addMenuEntry(R.id.menuLeaderBoard, swahili ? "Ubao wa Viongozi" : "Leaderboard", LeaderBoardActivity.class, callerName, gotham);
		addMenuEntry(R.id.menuEditProfile, swahili ? "Badilisha Wasifu" : "Edit Profile", EditProfileActivity.class, callerName, gotham);
		addMenuEntry(R.id.menuAboutGame, swahili ? "Kuhusu Mchezo" : "About the Game", AboutGame.class, callerName, gotham);
		addMenuEntry(R.id.menuAboutUs, swahili ? "Kuhusu Sisi" : "About Us", AboutUsActivity.class, callerName, gotham);

		Button changeSubject = (Button) menuDialog.findViewById(R.id.menuChangeSubject);
		changeSubject.setTypeface(gotham);
		changeSubject.setText(swahili ? "Badilisha Somo" : "Change Subject");
		changeSubject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSubjectsList();
			}
		});

		menuDialog.show();
	}

	private void addMenuEntry(int buttonId, String label, final Class<?> screen, final String callerName, Typeface typeface) {
		Button button = (Button) menuDialog.findViewById(buttonId);
		button.setTypeface(typeface);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabling the button stops a second tap from starting the screen twice before
				// this activity finishes.
				view.setClickable(false);
				Intent intent = new Intent(BaseActivity.this, screen);
				intent.putExtra("RETURN_CLASS", callerName);
				startScreen(intent);
			}
		});
	}

	/**
	 * Replaces the menu entries with the profile's subjects.
	 */
	private void showSubjectsList() {
		final List<Subject> subjects = profileSubjects();
		// Entries and subject list share the dialog, so hiding one and showing the other switches
		// views without a new dialog.
		menuDialog.findViewById(R.id.menuEntries).setVisibility(View.GONE);
		ListView listView = (ListView) menuDialog.findViewById(R.id.menuSubjects);
		listView.setVisibility(View.VISIBLE);
		listView.setAdapter(new SubjectsChangeAdapter(this, subjects));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				chooseSubject(subjects.get(position));
			}
		});
	}

	/**
	 * The subjects stored for this parent code and the current profile's age group.
	 */
	protected List<Subject> profileSubjects() {
		// Both values are read from Statistics at call time, so switching profile or age changes
		// the result with no cached state.
		return Select.from(Subject.class)
				.where(Condition.prop("useraccount").eq(Statistics.getParentCode()))
				.where(Condition.prop("ageid").eq(String.valueOf(Statistics.getAgeId())))
				.list();
	}

	/**
	 * An unlocked subject becomes the current one and its topics open; a locked one only toasts.
	 */
	protected void chooseSubject(Subject subject) {
		// Only the exact string UNLOCKED opens the topics; null or any other status, lowercase
		// included, shows the locked toast.
		if ("UNLOCKED".equals(subject.getLockStatus())) {
			Utils.log("Subject chosen " + subject.getSubjectid());
			Statistics.saveSubject(subject.getSubjectid());
			Intent topics = new Intent(this, TopicsActivity.class);
			// A game in progress (the one ProfilesActivity resumes) goes on in the new subject.
			List<Game> games = Select.from(Game.class).where(Condition.prop("useraccount").eq(Statistics.getProfile())).list();
			if (!games.isEmpty()) {
				// With no game rows the intent carries no extras at all.
				topics.putExtra("gameId", games.get(0).getId());
				topics.putExtra("subjectId", subject.getSubjectid());
			}
			startScreen(topics);
		} else {
			String lockedText = Statistics.getLanguage().equalsIgnoreCase("SWA") ? "Somo hili limefungwa" : "This subject is locked";
			Toast.makeText(this, lockedText, Toast.LENGTH_SHORT).show();
		}
	}

	private void startScreen(Intent intent) {
		// The null check covers chooseSubject calls made from a subclass grid before any menu was
		// opened.
		if (menuDialog != null && menuDialog.isShowing()) {
			menuDialog.dismiss();
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		// finish removes this screen, so back from the new one cannot return to it.
		finish();
	}
}
