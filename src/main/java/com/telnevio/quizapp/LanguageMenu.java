/*
 * Shows two language buttons in the stored language; choosing one saves its code through
 * Statistics.saveLanguage and opens RegistrationActivity, while back opens ProfilesActivity, and
 * both paths finish this screen.
 */
package com.telnevio.quizapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telnevio.quizapp.registration.RegistrationActivity;

/**
 * First step of creating a profile: the chosen language (ENG or SWA) is saved and registration
 * opens.
 */
public class LanguageMenu extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_language_menu);

		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");
		Typeface gotham = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");

		TextView heading = (TextView) findViewById(R.id.languageHeading);
		heading.setTypeface(typeFace);
		// The heading follows the language already stored, so it reads in Swahili only when SWA
		// was saved before; any other value shows English.
		heading.setText(Statistics.getLanguage().equalsIgnoreCase("SWA") ? "Chagua Lugha" : "Choose Language");
		((Button) findViewById(R.id.englishButton)).setTypeface(gotham);
		((Button) findViewById(R.id.kiswahiliButton)).setTypeface(gotham);
	}

	public void onClickEnglish(View view) {
		chooseLanguage(view, "ENG");
	}

	public void onClickKiswahili(View view) {
		chooseLanguage(view, "SWA");
	}

	private void chooseLanguage(View view, String language) {
		// Disabling the tapped button keeps a quick second tap from saving again and launching a
		// second registration screen.
		view.setClickable(false);
		Utils.log("Language " + language);
		// Saving before startActivity means the new language is stored by the time the next screen
		// is created.
		Statistics.saveLanguage(language);
		Intent intent = new Intent(this, RegistrationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		// finish removes this screen, so back from registration does not land on the language
		// choice again.
		finish();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, ProfilesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		finish();
	}
}
