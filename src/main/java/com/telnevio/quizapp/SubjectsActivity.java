/*
 * Inflates the subject grid into BaseActivity's content frame with headings in the stored
 * language. With no stored subjects and a network, populateSubjects fetches the age group's list,
 * writes each entry as a Subject row and refills the grid from the database; otherwise the grid
 * shows what is stored. Taps go to BaseActivity.chooseSubject.
 */
package com.telnevio.quizapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.adapters.SubjectsAdapter;
import com.telnevio.quizapp.drawers.BaseActivity;
import com.telnevio.quizapp.model.Subject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the subjects of the current profile's age group. When none are stored they are fetched
 * first, with only Maths unlocked. An unlocked subject opens TopicsActivity.
 */
public class SubjectsActivity extends BaseActivity {

	/**
	 * Created in populateSubjects and dismissed in the callback's finally block.
	 */
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_subjects, contentFrameLayout);

		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");
		Typeface gotham = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
		boolean swahili = Statistics.getLanguage().equalsIgnoreCase("SWA");

		TextView heading = (TextView) findViewById(R.id.subjectsHeading);
		heading.setTypeface(typeFace);
		heading.setText(swahili ? "Chagua Somo" : "Select Subject");
		Button menuButton = (Button) findViewById(R.id.subjectsMenuButton);
		menuButton.setTypeface(gotham);
		menuButton.setText(swahili ? "Menyu" : "Menu");

		List<Subject> subjects = profileSubjects();
		// The fetch runs only while nothing is stored; once rows exist for this parent code and
		// age, later visits never ask the server again.
		if (subjects.isEmpty() && Constants.haveNetworkConnection(this)) {
			populateSubjects(Statistics.getAgeId() + "");
		} else {
			if (subjects.isEmpty()) {
				// Offline with nothing stored, the toast explains the empty grid that loadSubjects
				// still sets up.
				Toast.makeText(this, swahili ? "Hakuna mtandao" : "No Internet Connection", Toast.LENGTH_LONG).show();
			}
			loadSubjects(subjects);
		}
	}

	private void loadSubjects(final List<Subject> subjects) {
		Utils.log("Subjects: " + subjects.size());
		GridView gridView = (GridView) findViewById(R.id.subjectsGrid);
		gridView.setAdapter(new SubjectsAdapter(this, subjects));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				chooseSubject(subjects.get(position));
			}
		});
	}

	/**
	 * Fetches and saves the age group's subjects as ProfilesActivity.populateSubjects does, then
	 * fills the grid from the database.
	 */
	private void populateSubjects(String ageId) {
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(true);
		mDialog.setMessage("Please wait....");
		mDialog.show();
		AQuery aQuery = new AQuery(this);
		// AQuery sends the request in the background and runs callback on the main thread, so the
		// database writes and the grid update happen there.
		aQuery.ajax("https://api.example/quiz/?json=quiz/get_subjectsbyuser&age_id=" + ageId, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject data, AjaxStatus status) {
						try {
							// A null response or one without a subjects array throws here; the
							// catch prints it and the finally block still loads what is stored.
							JSONArray array = data.getJSONArray("subjects");
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								String title = object.getString("title");
								String subject = object.getString("subject");
								String apiSubjectId = object.getLong("api_subject_id") + "";
								//Only maths is unlocked
								boolean maths = title.equalsIgnoreCase("Maths") || title.equalsIgnoreCase("Mathematics")
										|| subject.equalsIgnoreCase("Maths") || subject.equalsIgnoreCase("Mathematics");

								// Looking up by parent code and api id keeps a second fetch from
								// duplicating rows: matches are updated in place, and a new
								// Subject is made only when none exists.
								List<Subject> subjectList = Select.from(Subject.class).where(Condition.prop("useraccount")
										.eq(Statistics.getParentCode())).where(Condition.prop("subjectid").eq(apiSubjectId)).list();
								if (subjectList.isEmpty()) {
									Subject newSubject = new Subject();
									newSubject.setUseraccount(Statistics.getParentCode());
									newSubject.setSubjectid(apiSubjectId);
									subjectList.add(newSubject);
								}
								for (Subject savedSubject : subjectList) {
									// Every fetch resets the lock status, so only a subject titled
									// or named Maths or Mathematics, in any case, is unlocked.
									savedSubject.setLockStatus(maths ? "UNLOCKED" : "LOCKED");
									savedSubject.setTitle(title);
									savedSubject.setSubject(subject);
									// The age id comes from the response rather than the ageId
									// argument, and profileSubjects filters on it, so a subject
									// saved under another age stays out of the grid.
									savedSubject.setAgeid(object.getString("age_id"));
									savedSubject.save();
									Utils.log("Saved Subject : " + subject);
								}
							}
						} catch (Exception exception) {
							exception.printStackTrace();
						} finally {
							if (mDialog != null) {
								mDialog.dismiss();
							}
							// Reloading from the database rather than the response shows every row
							// for this parent code and current age, including ones saved earlier.
							loadSubjects(profileSubjects());
						}
					}
				});
	}

	public void onClickMenu(View view) {
		openMenu("SubjectsActivity");
	}

	@Override
	public void onBackPressed() {
		// Back opens the profiles screen and finishes this one instead of returning to whatever
		// opened it.
		Intent intent = new Intent(SubjectsActivity.this, ProfilesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		finish();
	}
}
