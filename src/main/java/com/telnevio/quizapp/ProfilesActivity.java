/*
 * Shows the saved player profiles in a grid, and a tap resumes that profile's stored game or opens
 * subject selection. On start it does one of three things: it asks for a parent code when the
 * stored code equals "email", it fetches profiles from the server, or it warns that the device is
 * offline. When the user has entered an existing code, each fetched profile's pipe-separated
 * response string rebuilds a Game, its GameStats rows and several preference flags. The age ids
 * and subject ids collected there drive a chain of requests on the main thread: subjects for each
 * age id, topics for each subject, then a question download for each subject id. A background
 * service and polling threads share one progress dialog, and the volatile counters downloads,
 * progressUpdate and counter record how far the chain has gone.
 */
package com.telnevio.quizapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.firebase.crash.FirebaseCrash;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.adapters.ProfilesAdapter;
import com.telnevio.quizapp.gamewizard.AdventureStageActivity;
import com.telnevio.quizapp.gamewizard.GameActivity;
import com.telnevio.quizapp.model.AnswerOptions;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.GameStats;
import com.telnevio.quizapp.model.Profile;
import com.telnevio.quizapp.model.Questions;
import com.telnevio.quizapp.model.Subject;
import com.telnevio.quizapp.model.Subtopic;
import com.telnevio.quizapp.services.AdventureService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Lists the player profiles and restores their saved game sessions from the server
 */
public class ProfilesActivity extends AppCompatActivity {

	//Storage Permissions
	private int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
	private int REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION = 2;

	private static int REQUEST_CODE_EMAIL = 2892;
	/**
	 * Age ids of profiles whose response string held a restorable game, in fetch order; the
	 * subjects chain reads them one at a time at position counter.
	 */
	private List<String> ageIdsList = new ArrayList<>();
	/**
	 * Distinct subject ids found in restored stats entries, in order of first appearance;
	 * downloads indexes into this list to pick the subject whose questions come next.
	 */
	private List<String> subjectIdsList = new ArrayList<>();
	private Typeface typeFace;
	private GridView gridView;
	private MediaPlayer player;
	/**
	 * Code entry dialog; showNoteDialog hides it and shows it again after a delay, so it must
	 * already exist when the first Done press calls showNoteDialog.
	 */
	private Dialog getSpecialCodeDialog;
	public static final String TAG = "ProfilesActivity";
	/**
	 * Kept as fields so click listeners and delayed runnables can dismiss the same dialog
	 * instances they were built with.
	 */
	private Dialog noInternetPrompt, firstTimeDialog, specialCodeDialog, noteDialog;
	/**
	 * Created in onCreate on the main thread, so every runnable posted to it runs on the UI
	 * thread.
	 */
	private Handler handler;
	private Typeface gotham;
	/**
	 * Shared by the graphics download and by each subject's question download; it is built only in
	 * loadUpAndShowProgressDialog, and onDestroy dismisses and clears it.
	 */
	private Dialog progressDialog = null;
	/**
	 * Volatile because worker threads and the UI thread both read and write them: downloads is the
	 * position in subjectIdsList, progressUpdate is the index of the question being processed, and
	 * counter is the next position in ageIdsList.
	 */
	private volatile int downloads = 0, progressUpdate = 0, counter = 0;
	private ProgressBar progressBar;
	/**
	 * progressTextUpdated stops the question worker from posting the same text change again;
	 * doneButtonClicked arms the second Done press for 30 seconds.
	 */
	private boolean progressTextUpdated = false, doneButtonClicked;
	private EditText uniqueCodeEdit;
	/**
	 * Latest question response; startQuestionsDownload sets it before processJSON reads it from
	 * two worker threads.
	 */
	private JSONObject json;
	/**
	 * Spinner shown while the subjects of one age id load; each populateSubjects call replaces it
	 * with a new one.
	 */
	private ProgressDialog mDialog;
	/**
	 * Age ids already sent to populateSubjects, so a repeated id in ageIdsList is skipped rather
	 * than requested twice.
	 */
	private ArrayList<String> alreadyLoadedIds = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profiles);

		// finish() does not return from onCreate, so the setup below still runs when the "EXIT"
		// extra is true.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
		}
		handler = new Handler();

		// The intro music loops until a saved game is resumed, a subject's questions finish
		// processing, or onStop releases the player.
		player = MediaPlayer.create(this, R.raw.intro);
		player.setVolume(50, 50);
		player.setLooping(true);
		player.start();

		TextView titleTextView = (TextView) findViewById(R.id.heading2);
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");
		gotham = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
		titleTextView.setTypeface(typeFace);
		// Locally stored profiles fill the grid first, so it works offline; populateProfiles calls
		// this again once the server answers.
		loadOfflineProfiles();

		// A stored parent code equal to "email" (ignoring case) opens the code dialogs instead of
		// fetching; those dialogs call populateProfiles themselves once a code is stored.
		if (Statistics.getParentCode().equalsIgnoreCase("email")) {
			displayFirstTimeDialog();
		} else if (haveNetworkConnection()) {
			populateProfiles();
		} else {
			//Tell the user that they're offline
			promptPlayerWithPopup();
			// Every user-facing text in this activity picks Kiswahili when the stored language is
			// "SWA" and English otherwise.
			String toastText = Statistics.getLanguage().equalsIgnoreCase("SWA") ? "Hakuna mtandao" : "No Internet Connection";
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds a new dialog on each call; the user can close it with back or a touch outside it.
	 */
	private void promptPlayerWithPopup() {
		noInternetPrompt = new Dialog(this);
		noInternetPrompt.setContentView(R.layout.activity_prompt_user_about_data);
		noInternetPrompt.setCanceledOnTouchOutside(true);
		noInternetPrompt.setCancelable(true);

		TextView title = (TextView) noInternetPrompt.findViewById(R.id.heading);
		TextView text1 = (TextView) noInternetPrompt.findViewById(R.id.text1);
		TextView text2 = (TextView) noInternetPrompt.findViewById(R.id.text2);
		TextView text3 = (TextView) noInternetPrompt.findViewById(R.id.text3);

		title.setTypeface(typeFace);
		text1.setTypeface(gotham);
		text2.setTypeface(gotham);
		text3.setTypeface(gotham);
		noInternetPrompt.show();
	}

	/**
	 * Creating a profile starts with choosing a language on a screen that needs the network;
	 * offline, the no-data popup is shown instead.
	 */
	public void onCreateProfileClickEvent(View view) {
		//Set the language first
		if (haveNetworkConnection()) {
			Intent intent = new Intent(this, LanguageMenu.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			startActivity(intent);
		} else {
			promptPlayerWithPopup();
		}
	}

	@Override
	public void onBackPressed() {
		// Two back presses within 6 seconds exit: the first one arms exit and posts a runnable
		// that disarms it after 6 seconds.
		if (exit) {
			//exit the app
			getSharedPreferences("Preferences", MODE_PRIVATE).edit().clear().commit();
			finish();
		} else {
			String backText = Statistics.getLanguage().equalsIgnoreCase("SWA") ? "Bonyeza tena kutoka" : "Click Back again to Exit";
			Toast.makeText(this, backText, Toast.LENGTH_SHORT).show();
			exit = true;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					exit = false;
				}
			}, 6 * 1000);
		}
	}

	/**
	 * True only during the 6-second window after the first back press.
	 */
	private boolean exit = false;

	/**
	 * Reads every Profile row and sets a new adapter each time, so a later call also shows
	 * profiles saved since the previous call.
	 */
	private void loadOfflineProfiles() {
		try {
			// The list is final so the click listener below can map a grid position back to its
			// Profile.
			final List<Profile> profiles = Profile.listAll(Profile.class);
			gridView = (GridView) findViewById(R.id.gridView1);
			gridView.setAdapter(new ProfilesAdapter(this, profiles));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Grid clicks are turned off after the first tap, so a second tap cannot start
					// another navigation while this one runs.
					adapterView.setClickable(false);
					Profile profile = profiles.get(position);
					//Save the Profile to Preferences Storage
					Statistics.saveProfile(profile.getId() + "");
					Statistics.saveAge(profile.getAge() + "");
					Statistics.saveAgeId(profile.getAgeId());
					Utils.log("Age" + profile.getAge());
					Statistics.saveName(profile.getName());
					Statistics.saveLanguage(profile.getLanguage());//ENG or SWA
					//go to subjects if no game session, game activity if they have an unfinished game
					//this should automatically take you to your unfinished adventure
					List<Game> gameList = Select.from(Game.class).where(Condition.prop("useraccount").eq(profile.getId())).list();
					if (!gameList.isEmpty()) {
						Game game = gameList.get(0);

						String gameAdventure = game.adventure;
						//Extend the game length
						if (gameAdventure.equalsIgnoreCase("maamandege") || gameAdventure.equalsIgnoreCase("ndegere")) {
							Statistics.setJourneyLength(16);
						}
						String currentsubject = game.currentsubject;

						// This subject lookup only logs the title when exactly one row matches; it
						// does not change what happens next.
						List<Subject> subjectList = Select.from(Subject.class)
								.where(Condition.prop("subjectid").eq(currentsubject)).list();
						if (subjectList.size() != 0) {
							if (subjectList.size() == 1) {
								Utils.log("Current Subject Name: " + subjectList.get(0).getTitle());
							}
						}

						// Stops the music, stores the game's context and opens the screen that
						// fits the game's state.
						showOldGameSessionDialogue(game);

					} else {

						// With no saved game the profile starts fresh at subject selection, and
						// this activity is finished.
						Intent intent = new Intent(ProfilesActivity.this, SubjectsActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						overridePendingTransition(R.anim.fadein, R.anim.fadeout);
						startActivity(intent);
						finish();
					}
				}
			});
		} catch (Exception exception) {
			// Only the message of a failure is reported, wrapped in a new Exception, so the report
			// carries this catch's stack rather than the original.
			exception.printStackTrace();
			FirebaseCrash.report(new Exception(exception.getMessage()));
		}
	}

	/**
	 * Set to true only when the user types an existing code; it enables restoring games from
	 * response strings and the chain that downloads subjects and questions.
	 */
	private boolean oldSessionExisted;

	private void populateProfiles() {

		Utils.log("populateProfiles()");

		// The first-run flag is cleared before anything else, so later calls skip the progress
		// dialog. The dialog must be built before loadUpProgressBar starts, because that thread
		// reads progressBar.
		if (Statistics.isFirstTimeRun()) {
			Utils.log("isFirstTimeRun");
			Statistics.setFirstTimeRun(false);
			loadUpAndShowProgressDialog();
			downloadAdventureAssets();
			loadUpProgressBar();
		} else {
			// On later runs the asset service still starts, but no progress is shown.
			downloadAdventureAssets();
		}

		AQuery aQuery = new AQuery(this);
		Statistics.submitToken(this);

		JSONObject json = new JSONObject();

		try {
			json.put("email", Statistics.getParentCode());
		} catch (JSONException e) {
			e.printStackTrace();
			FirebaseCrash.report(new Exception(e.getMessage()));
		}

		Map<String, String> params = new HashMap<>();
		params.put("params", Statistics.getParentCode());

		final List<Profile> profiles = new ArrayList<>();

		// The parent code travels only in the query string. The callback saves each profile and
		// then refreshes the grid.
		aQuery.ajax("https://api.example/quiz/?json=quiz/get_profiles&email=" + Statistics.getParentCode(), JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject data, AjaxStatus status) {
						try {
							Utils.log("ajax status " + status.getMessage());
							// The response is used only when data is non-null and the status
							// message is "OK"; otherwise the result is only logged and the grid
							// keeps its local profiles.
							if (data != null && status.getMessage().equalsIgnoreCase("OK")) {
								Utils.log("Data " + data.toString());
								JSONArray array = data.getJSONArray("profiles");

								for (int i = 0; i < array.length(); i++) {
									JSONObject object = array.getJSONObject(i);
									String name = object.getString("name");//GET Name
									String code = object.getString("parentsno");//GetUniqueCode
									String parentAccount = object.getString("parentaccount");

									String avatar = object.getString("avatar");
									String language = object.getString("language");
									String country = object.getString("country");
									int age = object.getInt("age");
									// The age id is read as an int and widened to long to fit
									// Profile and Statistics.
									long age_id = object.getInt("age_id");
									// The id arrives as a string. A non-numeric value throws here,
									// ends the loop, and the catch below refreshes the grid with
									// the profiles saved so far.
									Long id = Long.parseLong(object.getString("id"));

									//Save the user's response
									ArrayList<String> responseArray = new ArrayList<>(Arrays.asList(code.split("\\|")));
									String userResponse;

									if (responseArray.size() > 0) {
										Utils.log("User response: " + responseArray.get(0));
										userResponse = responseArray.get(0);
									} else {
										userResponse = code;
									}
									// For profile id 12 the key is "12_RESPONSE_VARIABLE";
									// setUpGameAndStatsDetailsFromString writes the same key
									// pattern built from its useraccount field.
									String playerKey = id + "_RESPONSE_VARIABLE";

									Utils.log("Player key for Code: " + playerKey);

									Statistics.saveUserResponse(playerKey, userResponse);

									Profile profile = new Profile(id, age, userResponse, name, parentAccount, avatar);
									profile.setAgeId(age_id);
									// Runs once per profile, so after the loop Statistics holds
									// the age id of the last profile in the response.
									Statistics.saveAgeId(age_id);
									profile.setCountry(country);
									profile.setLanguage(language);
									profile.setSampleQuestionResponse(code);
									profile.save();
									profiles.add(profile);
									// Restoring happens only after the user has entered an
									// existing code and only for strings with more than two
									// pipe-separated parts; the age id is queued before parsing,
									// for the subjects chain.
									if (oldSessionExisted) {
										if (responseArray.size() > 2) {
											//Restore the game from the response string
											ageIdsList.add(age_id + "");
											setUpGameAndStatsDetailsFromString(code);
										}
									}
								}
								// Rebuilt after the whole array has been saved, so every fetched
								// profile appears at once.
								loadOfflineProfiles();
							} else {
								Utils.log("Error: " + status.getMessage());
							}
						} catch (Exception exception) {
							exception.printStackTrace();
							loadOfflineProfiles(); //show the profiles stored so far
						}
					}
				});
	}

	/**
	 * Warns the user to check their code, hides the code entry dialog for 6 seconds, then shows it
	 * again; the note cannot be dismissed by the user in that time.
	 */
	private void showNoteDialog() {

		getSpecialCodeDialog.dismiss();

		noteDialog = new Dialog(this, R.style.DialogTheme);
		noteDialog.setContentView(R.layout.activity_note_dialog);
		noteDialog.setCancelable(false);
		noteDialog.setCanceledOnTouchOutside(false);


		TextView title = (TextView) noteDialog.findViewById(R.id.heading);
		TextView text1 = (TextView) noteDialog.findViewById(R.id.text1);
		TextView text2 = (TextView) noteDialog.findViewById(R.id.text2);
		TextView text3 = (TextView) noteDialog.findViewById(R.id.text3);

		title.setTypeface(typeFace);
		text1.setTypeface(gotham);
		text2.setTypeface(gotham);
		text3.setTypeface(gotham);

		title.setText("--- Note ---");
		text1.setText("Please check your code again");
		text2.setText("to make sure that it is right");
		text3.setText("else you'll lose all your profiles!");


		noteDialog.show();
		// The posted runnable runs on the UI thread through handler, so dismissing and showing
		// dialogs there is allowed.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				noteDialog.dismiss();
				getSpecialCodeDialog.show();
			}
		}, 6 * 1000);

	}

	//This method reloads the user's data and game session from the "|" separated response string

	private void setUpGameAndStatsDetailsFromString(String responses) {

		// Positions are fixed: parts 0 to 14 are game fields, the last two parts are the
		// new-adventure request and the special code, and each part from 15 to size minus 3 is one
		// stats entry. With 20 parts, parts 15, 16 and 17 are stats.
		ArrayList<String> responseArray = new ArrayList<>(Arrays.asList(responses.split("\\|")));
		int arraySize = responseArray.size();

		String currentResponse = responseArray.get(0);
		String unpaidSessionEnded = responseArray.get(1);
		String useraccount = responseArray.get(2);
		String gameId = responseArray.get(3);
		String gamestatus = responseArray.get(4);
		String currentNumberOfAdventures = responseArray.get(5);
		// Backslashes are removed from the adventure name before it is stored on the game.
		String adventure = responseArray.get(6).replace("\\", "");
		String currentLevel = responseArray.get(7);
		String currentSubject = responseArray.get(8);
		String currentTopic = responseArray.get(9);
		String rewardsIndex = responseArray.get(10);
		String startedNewAdventure = responseArray.get(11);
		String loadSpritesAfter16Levels = responseArray.get(12);
		String numberOfQuestions = responseArray.get(13);
		String dailyRewards = responseArray.get(14);
		String playerStartedNewAdventure = responseArray.get(arraySize - 2);//Get the user's adventure status
		String playerSpecialCode = responseArray.get(arraySize - 1);//Get the special code

		Game game = new Game();//save the game
		// The game row keeps the server's game id, and the stats rows and preference keys below
		// reuse gameId. A non-numeric field throws NumberFormatException, which reaches the catch
		// in populateProfiles and stops the remaining profiles of that response.
		game.setId(Long.parseLong(gameId));
		game.useraccount = useraccount;
		game.gamestatus = gamestatus;
		game.currentNumberOfAdventures = Integer.parseInt(currentNumberOfAdventures);
		game.adventure = adventure.replace("\\", "");
		game.currentlevel = Integer.parseInt(currentLevel);
		game.currentsubject = currentSubject;
		game.currenttopic = currentTopic;
		game.rewardsIndex = Integer.parseInt(rewardsIndex);

		//Save unpaid user's session status
		String gameSessionToken = game.getId() + "_UNPAID_SESSION_ENDED";
		if (unpaidSessionEnded.equalsIgnoreCase("true")) {
			Statistics.setUnpaidSessionEnded(gameSessionToken, true);
		} else {
			Statistics.setUnpaidSessionEnded(gameSessionToken, false);
		}
//		save whether players have ever opened a new adventure
		if (startedNewAdventure.equalsIgnoreCase("true")) {
			game.startedNewAdventure = true;
		} else {
			game.startedNewAdventure = false;
		}
//		Save the image loading state of the adventure path
		if (loadSpritesAfter16Levels.equalsIgnoreCase("true")) {
			game.loadSpritesAfter16Levels = true;
		} else {
			game.loadSpritesAfter16Levels = false;
		}
//		Save the number of questions
		game.numberofquestions = Integer.parseInt(numberOfQuestions);

		// The game is saved once all its fields are set and before any stats row that points at
		// gameId is written.
		game.save();

		// The stored answer is keyed by the string's useraccount part, not by the profile id that
		// populateProfiles used.
		Statistics.saveUserResponse(useraccount + "_RESPONSE_VARIABLE", currentResponse);

		//Restore the player's purchased items
		if (dailyRewards.equalsIgnoreCase("None")) {
			if (Statistics.getListOfPurchasedItems().equalsIgnoreCase("")) {
				Statistics.storeListOfPurchasedItems("");
			}
		} else {
			Statistics.storeListOfPurchasedItems(dailyRewards);
		}

		// Only "true" (ignoring case) requests a new adventure; any other text stores false under
		// "<gameId>_NEW_ADVENTURE_STARTED".
		boolean requestNewAdventure = playerStartedNewAdventure.equalsIgnoreCase("true");

		//Save the user specified request in Preferences
		Statistics.savePlayerStartedNewAdventure(gameId + "_NEW_ADVENTURE_STARTED", requestNewAdventure);

		//Save the user's special code in preferences
		String playerKey = gameId + "_PLAYERS_SPECIAL_CODE";

		// "None" is stored as an empty special code so later reads get an empty string rather than
		// the literal word.
		if (playerSpecialCode.equalsIgnoreCase("None")) {
			Statistics.savePlayerSpecialCode(playerKey, "");
		} else {
			Statistics.savePlayerSpecialCode(playerKey, playerSpecialCode);
		}

		// The upper bound leaves out the last two parts, which were already read as the
		// new-adventure request and the special code.
		for (int content = 15; content < arraySize - 2; content++) {
			//Now Get the Stats for this game
			String gameStats = responseArray.get(content);
			GameStats stats = new GameStats();
			stats.gameid = gameId;

			Utils.log("Game Id from Storage: " + game.getId());
			Utils.log("Game Id from String: " + gameId);

			// Each stats entry is split on whitespace. For "7_3 Big Forest
			// Trail/2/80/0.9/2/Medium/false/true" this gives topic 7, subject 3, adventure "Big
			// Forest Trail", level 2, score 80, accuracy 0.9, difficulty 2, name Medium, highest
			// reached false and free spinner true.
			ArrayList<String> gameStatsArray = new ArrayList<>(Arrays.asList(gameStats.split("\\s")));

			String subTopicPlusSubjectIds = gameStatsArray.get(0);
			StringBuilder adventureNameBuilder = new StringBuilder();
			// The middle tokens are joined with a trailing space each, so the first slash field
			// (in the example, "Trail") completes the name without a gap.
			for (int i = 1; i < gameStatsArray.size() - 1; i++) {
				adventureNameBuilder.append(gameStatsArray.get(i).replace("\\", ""));
				adventureNameBuilder.append(" ");
			}
			String levelNumber = gameStatsArray.get(gameStatsArray.size() - 1);
			//"/" separated: adventure, level, score, accuracy, level difficulty, difficulty name, highest difficulty reached, free difficulty
			String[] subtopicPlusSubject = subTopicPlusSubjectIds.split("_");
			// The first token must hold an underscore; without one, index 1 throws and the
			// exception leaves this method.
			String gameSubject = subtopicPlusSubject[1];
			String gameTopic = subtopicPlusSubject[0];
			//Collect Subject Ids List
			if (!subjectIdsList.contains(gameSubject)) {
				subjectIdsList.add(gameSubject);
			}

			String[] levelComponents = levelNumber.split("/");
			String statsAdventureName = adventureNameBuilder.toString() + levelComponents[0].replace("\\", "");
			String statsLevelNumber = levelComponents[1];
			String statsLevelScore = levelComponents[2];
			String statsLevelAccuracy = levelComponents[3];
			String levelDifficulty = levelComponents[4];
			String difficultyName = levelComponents[5];
			boolean highestDifficultyReached = levelComponents[6].equalsIgnoreCase("true");
			boolean freeDifficultySpinner = levelComponents[7].equalsIgnoreCase("true");

			// Doubled single quotes are removed from the final adventure name before it is saved.
			stats.adventure = statsAdventureName.replace("''", "");
			stats.topicid = gameTopic;
			stats.subjectid = gameSubject;
			stats.level = statsLevelNumber;
			stats.levelscores = statsLevelScore;
			stats.levelaccuracy = statsLevelAccuracy;
			stats.levelDifficulty = levelDifficulty;
			stats.save();
//				Save the user's key for the subject's difficulty
			String key = stats.gameid + "," + stats.topicid + ",Difficulty";

			//Never lower an already stored difficulty
			if (difficultyName.equalsIgnoreCase("Easy")) {
				// Easy overwrites only when neither Medium nor Hard is stored: stored Medium with
				// incoming Easy stays Medium, while stored Easy or nothing becomes Easy.
				String currentDifficulty = Statistics.getSubtopicDifficulty(key);
				if (!(currentDifficulty.equalsIgnoreCase("Medium") || currentDifficulty.equalsIgnoreCase("Hard"))) {
					Statistics.setSubtopicDifficulty(key, difficultyName);
				} else {
					//Leave unchanged
					Statistics.setSubtopicDifficulty(key, currentDifficulty);
				}
			} else if (difficultyName.equalsIgnoreCase("Medium")) {
				// Medium replaces anything except Hard, so stored Hard with incoming Medium stays
				// Hard.
				String currDiff = Statistics.getSubtopicDifficulty(key);
				if (currDiff.equalsIgnoreCase("Hard")) {
					Statistics.setSubtopicDifficulty(key, currDiff);
				} else {
					Statistics.setSubtopicDifficulty(key, difficultyName);
				}
			} else {
				// Any other name, including Hard, is stored as it comes.
				Statistics.setSubtopicDifficulty(key, difficultyName);
			}

			//Get the user's key for the subject's highest level of difficulty
			String highestDifficultyKey = stats.gameid + "," + stats.topicid + ",Highest_Difficulty_Reached";
			// This flag is only ever set to true here: an incoming false, or a flag that is
			// already true, leaves the stored value unchanged.
			if (!Statistics.highestDifficultyLevelReached(highestDifficultyKey)) {
				if (highestDifficultyReached) {
					Statistics.setHighestDifficultyLevelReached(highestDifficultyKey, highestDifficultyReached);
				}
			}

			//Restore whether the free difficulty spinner has been used
			String freeDiffSpinnerChoiceKey = stats.gameid + "," + stats.topicid + ",Free_Difficulty_Spinner";

			// Same rule as the highest-difficulty flag: set once to true and never cleared by a
			// restore.
			if (!Statistics.freeDifficultySpinner(freeDiffSpinnerChoiceKey)) {
				if (freeDifficultySpinner) {
					Statistics.setFreeDifficultySpinner(freeDiffSpinnerChoiceKey, freeDifficultySpinner);
				}
			}
		}
	}

	/**
	 * Goes through every network the system reports and returns true when one named WIFI or MOBILE
	 * is connected; networks with other type names are not counted.
	 */
	private boolean haveNetworkConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) if (ni.isConnected()) haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) if (ni.isConnected()) haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Stops the intro music, records the game's topic, subject, adventure and id in Statistics for
	 * the next screen, then picks one of three screens.
	 */
	public void showOldGameSessionDialogue(final Game game) {

		//Stop the intro song
		if (player != null) {
			player.stop();
		}
		String gameStatus = game.gamestatus;

		Statistics.saveSubtopic(game.currenttopic);
		Statistics.saveSubject(game.currentsubject);
		Statistics.saveWorld(game.adventure);
		Statistics.saveCurrentGameId(game.getId().toString());
		// A FINISHED game goes to the congratulations screen instead of a level.
		if (gameStatus.equalsIgnoreCase("FINISHED")) {

//            go to the trophy activity

			Intent trophyIntent = new Intent(this, CongratulationsActivity.class);
			trophyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			trophyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			startActivity(trophyIntent);
			finish();
		} else {
			String transitionFrameReachedKey = game.getId().toString() + ",Transition_Frame_Reached";
			//Otherwise take user to last level
			if (game.startedNewAdventure) {
				Intent transitionAdventureIntent = new Intent(this, AdventureStageActivity.class);
				transitionAdventureIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				transitionAdventureIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				startActivity(transitionAdventureIntent);
				finish();
			} else {
				Intent intent = new Intent(this, GameActivity.class);
				// currenttopic must parse as a long; it is passed as the subtopic id of the level
				// to resume.
				intent.putExtra("subtopic", Long.parseLong(game.currenttopic));
				intent.putExtra("levelIndex", game.currentlevel);
				intent.putExtra("questionIndex", game.lastquestionindex);
				intent.putExtra("score", game.currentscore);
				intent.putExtra("rewardsIndex", game.rewardsIndex);
				intent.putExtra("newGameActivity", true);

				intent.putExtra("startedNewAdventure", game.startedNewAdventure);
				Utils.log("Started new adventure should be true: -> " + game.startedNewAdventure);
				intent.putExtra("loadSpritesAfter16Levels", game.loadSpritesAfter16Levels);
				Utils.log("lastquestionindex :" + game.lastquestionindex);

				// These extras are added only when they hold a positive or true value, so
				// GameActivity finds them missing otherwise.
				if (game.sessionquestionindex > 0) {
					intent.putExtra("lastQuestionIndex", game.sessionquestionindex);
					Utils.log("sessionquestionindex :" + game.sessionquestionindex);
				}

				if (game.currentscore > 0) {
					intent.putExtra("lastscore", game.currentscore);
					Utils.log("currentscore :" + game.currentscore);
				}

				if (game.failedquestionsession) {
					intent.putExtra("failedquestionsession", game.failedquestionsession);
					Utils.log("failedquestionsession :" + game.failedquestionsession);
				}
				//Resume with the questions the player failed
				if (game.currentfailedquestions != null) if (!game.currentfailedquestions.isEmpty()) {
					//Continue failed game.currentfailedquestions String as a list
					List<String> faQuestionIds = new ArrayList<>();
					// Failed question ids are comma-separated and lose their spaces: "3, 8,12"
					// becomes ["3","8","12"]. A value without a comma is passed as one entry, with
					// any spaces kept.
					if (game.currentfailedquestions.contains(",")) {
						String[] faQuestionIndices = game.currentfailedquestions.split(",");
						for (String challengeQuestionId : faQuestionIndices) {
							String indexString = challengeQuestionId.replace(" ", "");
							faQuestionIds.add(indexString);
						}
					} else {
						faQuestionIds.add(game.currentfailedquestions);
					}
					ArrayList<String> failedQuestionIndices = new ArrayList<>(faQuestionIds);
					intent.putStringArrayListExtra("failedQuestionIndices", failedQuestionIndices);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Neither button can be skipped, since the dialog is not cancelable: Yes creates a new device
	 * code, and the other button asks for a code the user already has.
	 */
	private void displayFirstTimeDialog() {

		firstTimeDialog = new Dialog(this, R.style.DialogTheme);
		firstTimeDialog.setContentView(R.layout.first_time_dialog);
		firstTimeDialog.setCancelable(false);
		firstTimeDialog.setCanceledOnTouchOutside(false);

		Typeface oogieBoogie = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");
		Typeface gotham = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
		TextView title = (TextView) firstTimeDialog.findViewById(R.id.heading);
		Button yesButton = (Button) firstTimeDialog.findViewById(R.id.acceptButton);
		Button nevermind = (Button) firstTimeDialog.findViewById(R.id.rejectButton);

		title.setTypeface(oogieBoogie);
		yesButton.setTypeface(gotham);
		nevermind.setTypeface(gotham);
		//Wait to listen to Confirmation

		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				firstTimeDialog.dismiss();
				displayUniqueCodeForDevice();
			}
		});

		nevermind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The code entry dialog is built and shown before this one is dismissed, so one of
				// the two dialogs is always on screen.
				displayGetSpecialCodeDialog();
				firstTimeDialog.dismiss();
			}
		});

		firstTimeDialog.show();
	}

	/**
	 * Collects an existing code. Done needs two presses within 30 seconds: the first shows the
	 * warning note, and the second stores the code and fetches profiles.
	 */
	private void displayGetSpecialCodeDialog() {
		getSpecialCodeDialog = new Dialog(this, R.style.DialogTheme);
		getSpecialCodeDialog.setContentView(R.layout.input_special_code);
		getSpecialCodeDialog.setCanceledOnTouchOutside(false);
		getSpecialCodeDialog.setCancelable(false);

		Typeface oogieBoogie = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");
		Typeface gotham = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
		TextView title = (TextView) getSpecialCodeDialog.findViewById(R.id.heading);
		Button doneButton = (Button) getSpecialCodeDialog.findViewById(R.id.continueButton);
		Button nevermind = (Button) getSpecialCodeDialog.findViewById(R.id.forgotButton);
		TextView uniqueCodeTitle = (TextView) getSpecialCodeDialog.findViewById(R.id.uniqueCodeTitle);
		uniqueCodeEdit = (EditText) getSpecialCodeDialog.findViewById(R.id.uniqueCode);
		title.setTypeface(oogieBoogie);
		doneButton.setTypeface(gotham);
		nevermind.setTypeface(gotham);
		uniqueCodeTitle.setTypeface(gotham);
		//Wait to listen to Confirmation

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Example: a press at 0 s shows the note, and a press at 10 s submits. After 30 s
				// the flag resets, so a press at 40 s shows the note again.
				if (!doneButtonClicked) {
					showNoteDialog();
					doneButtonClicked = true;
					//Set code expiration
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							doneButtonClicked = false;
						}
					}, 30 * 1000);
				} else {
					String userCode = "";
					if (uniqueCodeEdit.getText() != null) {
						userCode = uniqueCodeEdit.getText().toString();
					}
					// An empty entry opens the device-code dialog. Either way, the code dialog
					// then closes and populateProfiles runs with whatever parent code is stored at
					// that moment.
					if (userCode.isEmpty()) {
						//Display prompt
						String toastText = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
								"Samahani, umesahau namba yako ya siri" : "Sorry, you forgot your code!";
						Toast.makeText(ProfilesActivity.this, toastText, Toast.LENGTH_LONG).show();
						displayUniqueCodeForDevice();//display the code to the user
					} else {
						//Save the code
						Statistics.saveParentCode(userCode.toUpperCase());
						oldSessionExisted = true;
						String toastText = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
								"Namba yako ya siri imehifadhiwa!" : "Your code has been saved!";
						Toast.makeText(ProfilesActivity.this, toastText, Toast.LENGTH_LONG).show();
					}
					if (getSpecialCodeDialog != null) {
						getSpecialCodeDialog.dismiss();
					}
					populateProfiles();
				}
			}
		});

		// Forgetting the code leads to creating a new device code instead.
		nevermind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getSpecialCodeDialog.dismiss();
				//Forgot the code
				String toastText = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
						"Samahani, umesahau namba yako ya siri" : "Sorry, you forgot your code!";
				Toast.makeText(ProfilesActivity.this, toastText, Toast.LENGTH_LONG).show();
				displayUniqueCodeForDevice();
			}
		});

		getSpecialCodeDialog.show();
	}

	/**
	 * The code is computed once, shown in upper case, and stored in upper case when Continue is
	 * pressed. oldSessionExisted stays false, so no saved games are rebuilt from this path.
	 */
	private void displayUniqueCodeForDevice() {
		String uniqueCode = getUniqueCodeForDevice();

		final String toStore = uniqueCode.toUpperCase();

		specialCodeDialog = new Dialog(this, R.style.DialogTheme);
		specialCodeDialog.setContentView(R.layout.special_parent_code);
		specialCodeDialog.setCanceledOnTouchOutside(false);
		specialCodeDialog.setCancelable(false);

		Typeface oogieBoogie = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");
		Typeface gotham = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
		TextView title = (TextView) specialCodeDialog.findViewById(R.id.heading);
		TextView uniqueCodeTitle = (TextView) specialCodeDialog.findViewById(R.id.uniqueCode);
		Button continueButton = (Button) specialCodeDialog.findViewById(R.id.cancelButton);

		title.setTypeface(oogieBoogie);
		uniqueCodeTitle.setTypeface(gotham);
		uniqueCodeTitle.setText("Unique Code: " + uniqueCode.toUpperCase());
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				specialCodeDialog.dismiss();
				Statistics.saveParentCode(toStore);
				populateProfiles();
			}
		});

		specialCodeDialog.show();
	}

	/**
	 * SHA-256 is tried first. getCodeText returns "" only when the algorithm is missing, and then
	 * MD5 is used. The input includes the current time, so every call gives a different code.
	 */
	private String getUniqueCodeForDevice() {
		String uniqueCodeForDevice = getStringToBeHashed();
		String codeText = getCodeText("SHA-256", uniqueCodeForDevice);
		if (codeText.equalsIgnoreCase("")) {
			codeText = getCodeText("MD5", uniqueCodeForDevice);
		}
		return codeText;
	}

	/**
	 * An empty algorithm name uses the first six characters of the decimal hashCode: hashCode
	 * -1234567 gives "-12345". A hashCode shorter than six characters returns the input unchanged.
	 */
	private String getCodeText(String hashingAlgorithm, String uniqueCodeForDevice) {
		String finalString = "";
		if (hashingAlgorithm.equalsIgnoreCase("")) {
			//Hash the string hashCode
			String hashString = String.valueOf(uniqueCodeForDevice.hashCode()).toUpperCase();
			if (hashString.length() >= 6) {
				finalString = hashString.substring(0, 6);
			} else {
				finalString = uniqueCodeForDevice;
			}
		} else {
			MessageDigest mDigest = null;
			try {
				mDigest = MessageDigest.getInstance(hashingAlgorithm);
				// Hashes twice: the first digest becomes lowercase hex text, and that text's bytes
				// (in the platform default charset) are hashed again and turned into hex.
				byte[] result = mDigest.digest(hexToString(mDigest.digest(uniqueCodeForDevice.getBytes())).getBytes());
				String stringToBeEvaluated = hexToString(result);
				//Pick six characters of the double hash, starting at index 7
				int increment = 7;
				int beginIndex = 7;
				// SHA-256 hex has 64 characters, so indices 7, 14, 21, 28, 35 and 42 are taken.
				// MD5 hex has 32 characters, so the step of 4 takes indices 7, 11, 15, 19, 23 and
				// 27, all in range.
				if (hashingAlgorithm.equalsIgnoreCase("MD5")) {
					increment = 4;
				}
				for (int i = 0; i < 6; i++) {
					finalString = finalString + stringToBeEvaluated.charAt(beginIndex);
					beginIndex = beginIndex + increment;
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return finalString;
	}

	/**
	 * Puts the device identifiers and the current time together into one string
	 *
	 * @return the string to be hashed
	 */
	private String getStringToBeHashed() {
		// Starts with a fixed prefix, appends each identifier that is non-null and non-empty in a
		// fixed order, and ends with the current time in milliseconds.
		StringBuilder finalString = new StringBuilder();
		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String uniqueBuildId = Build.ID;
		String customMadeDevice = Build.DEVICE;
		String fingerPrint = Build.FINGERPRINT;
		String brand = Build.BRAND;
		String product = Build.PRODUCT;
		String time = String.valueOf(System.currentTimeMillis());
		finalString.append("FINAL_STRING");
		if (androidId != null) {
			if (!androidId.isEmpty()) {
				finalString.append(androidId);
			}
		}
		if (uniqueBuildId != null) {
			if (!uniqueBuildId.isEmpty()) {
				finalString.append(uniqueBuildId);
			}
		}
		if (customMadeDevice != null) {
			if (!customMadeDevice.isEmpty()) {
				finalString.append(customMadeDevice);
			}
		}
		if (fingerPrint != null) {
			if (!fingerPrint.isEmpty()) {
				finalString.append(fingerPrint);
			}
		}
		if (brand != null) {
			if (!brand.isEmpty()) {
				finalString.append(brand);
			}
		}
		if (product != null) {
			if (!product.isEmpty()) {
				finalString.append(product);
			}
		}
		if (time != null) {
			if (!time.isEmpty()) {
				finalString.append(time);
			}
		}

		return finalString.toString();
	}

	/**
	 * Turns each byte into two lowercase hex characters; the mask maps signed bytes to 0 to 255,
	 * so byte -1 gives "ff" and byte 10 gives "0a" through the added zero.
	 */
	protected String hexToString(byte[] digest) {
		StringBuffer md5Buf = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			int digestInt = digest[i] & 0xff;
			if (digestInt < 0x10) {
				md5Buf.append('0');
			}
			md5Buf.append(Integer.toString(digestInt, 16));
		}
		return md5Buf.toString();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	protected void onResume() {
		// onStop releases and clears the player, so it is created again here; after a pause it is
		// only restarted.
		if (player != null) {
			if (!player.isPlaying()) {
				player.start();
				player.setLooping(true);
			}
		} else {
			player = MediaPlayer.create(this, R.raw.intro);
			player.setLooping(true);
			player.start();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		// The player is released on stop, not just paused, and onResume has to create it again.
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Only pauses, keeping the player so onResume can continue it.
		if (player != null) {
			if (player.isPlaying()) {
				player.pause();
			}
		}
		super.onPause();
	}

	/**
	 * Starts the adventure asset service. On first run, loadUpProgressBar polls
	 * Constants.downloadLength and Constants.downloadProgress while the service runs.
	 */
	public void downloadAdventureAssets() {

		Intent i = new Intent(this, AdventureService.class);
		startService(i);
	}

	/**
	 * Builds the shared progress dialog. It stays indeterminate until a download length is known,
	 * and the bar's maximum is set now only when that length is already non-zero. It cannot be
	 * cancelled by the user.
	 */
	private void loadUpAndShowProgressDialog() {

		progressDialog = new Dialog(this, R.style.DialogTheme);
		progressDialog.setContentView(R.layout.activity_download_progress);

		TextView title = (TextView) progressDialog.findViewById(R.id.heading);
		title.setVisibility(View.VISIBLE);

		TextView text1 = (TextView) progressDialog.findViewById(R.id.text1);
		text1.setVisibility(View.VISIBLE);

		TextView text2 = (TextView) progressDialog.findViewById(R.id.text2);
		text2.setVisibility(View.VISIBLE);

		//Load up the progress bar
		progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);

		if (Constants.downloadLength != 0) {
			progressBar.setMax(Constants.downloadLength);
		}
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);

		// The English branch leaves the title text as the layout defines it; only the Kiswahili
		// branch sets it.
		if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
			title.setText("Taarifa");
			text1.setText("Tafadhali subiri wakati");
			text2.setText("tunapakua picha za mchezo!");
		} else {
			text1.setText("Please wait while we");
			text2.setText("download game graphics!");
		}

		title.setTypeface(typeFace);
		text1.setTypeface(gotham);
		text2.setTypeface(gotham);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Posts to the UI thread. When a restore happened and age ids are queued, it marks the age id
	 * at counter as loaded, requests its subjects and moves counter on.
	 */
	private void loadUpPrevSubjectsSubtopicsProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (oldSessionExisted) {
					if (ageIdsList.size() != 0) {
						String toastText = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
								"Tafadhali subiri, tunapakua maswali" : "Please wait while we download questions!";
						Toast.makeText(ProfilesActivity.this, toastText, Toast.LENGTH_LONG).show();
						alreadyLoadedIds.add(ageIdsList.get(counter));
						populateSubjects(ageIdsList.get(counter));
						counter++;
					}
				}
			}
		});
	}

	//This method tracks the progress of the download
	private void loadUpProgressBar() {
		// Runs on a worker thread: it checks every 200 ms until the download length is non-zero,
		// then copies the progress into the bar until progress equals max exactly.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Utils.log("DOWNLOAD LENGTH HAS BEEN SET: " + Constants.downloadLength);
				while (Constants.downloadLength == 0) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				progressBar.setMax(Constants.downloadLength);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Switching to determinate mode is a view change, so it runs on the UI
						// thread.
						progressBar.setIndeterminate(false);
					}
				});
				Utils.log("DOWNLOAD LENGTH HAS NOW BEEN SET: " + Constants.downloadLength);
				do {
					try {
						progressBar.setProgress(Constants.downloadProgress);
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (progressBar.getProgress() != progressBar.getMax());

				// After the assets finish, both Constants values are reset to zero so the next
				// download starts its polling from the beginning. The subjects chain then starts
				// on the UI thread.
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					Constants.downloadProgress = 0;
					Constants.downloadLength = 0;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (oldSessionExisted) {
								if (ageIdsList.size() != 0) {
									String toastText = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
											"Tafadhali subiri, tunapakua maswali" : "Please wait while we download questions!";
									Toast.makeText(ProfilesActivity.this, toastText, Toast.LENGTH_LONG).show();
									// counter is still 0 at this point, so the first queued age id
									// starts the chain, and counter then points at the next one.
									alreadyLoadedIds.add(ageIdsList.get(counter));
									populateSubjects(ageIdsList.get(counter));
									counter++;
								}
							}
						}
					});

				}
			}
		}).start();
	}

	/**
	 * Reuses the dialog built by loadUpAndShowProgressDialog for the subject at position
	 * downloads; it does nothing when no subject ids were collected.
	 */
	private void prepareForQuestionsDownload() {

		if (subjectIdsList.size() > 0) {
			TextView title = (TextView) progressDialog.findViewById(R.id.heading);
			title.setVisibility(View.VISIBLE);

			TextView text1 = (TextView) progressDialog.findViewById(R.id.text1);
			text1.setVisibility(View.VISIBLE);


			TextView text2 = (TextView) progressDialog.findViewById(R.id.text2);
			text2.setVisibility(View.VISIBLE);

			//Load up the progress bar
			progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);

			//Download the questions for each subject
			String subjectId = subjectIdsList.get(downloads);
			//Now display the subject title on the dialog

			List<Subject> subjectList = Select.from(Subject.class).where
					(Condition.prop("subjectid").eq(subjectId)).list();

			// The local Subject title is shown when known; otherwise a numbered label is used, so
			// downloads 0 shows "subject 1".
			String subjectTitle = "subject " + (downloads + 1);
			if (subjectList.size() != 0) {
				subjectTitle = subjectList.get(0).getTitle();
			}
			if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
				title.setText("Taarifa");
				text1.setText("Tafadhali subiri wakati");
				text2.setText("tunapakua maswali ya " + subjectTitle);
			} else {
				text1.setText("Please wait while we get");
				text2.setText("questions for " + subjectTitle);
			}

			// The request only starts here; its callback arrives later, after the dialog has been
			// shown.
			startQuestionsDownload(subjectId);
			progressDialog.show();
		}
	}

	/**
	 * Checks only lists of four or more choices and compares their text with the HTML removed.
	 * ["2","3","2","5"] gives a set of 3 against 4 choices and returns true; a choice that fails
	 * to read is left out of the set and also counts as a duplicate.
	 */
	private boolean isAnswerDuplicated(JSONArray answerOptions) {
		HashSet<String> duplicateSet = new HashSet<>();
		int arraySize = answerOptions.length();
		if (arraySize >= 4) {
			for (int i = 0; i < arraySize; i++) {
				try {
					JSONObject answerOption = answerOptions.getJSONObject(i);
					String source = Html.fromHtml(answerOption.getString("content")).toString();
					duplicateSet.add(source);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
			if (duplicateSet.size() != arraySize) {
				return true;
			}
		}
		return false;
	}

	private void startQuestionsDownload(String subjectId) {
		// Uses the active network, unlike haveNetworkConnection, which checks every network by
		// type name.
		if (isAvailable()) {
			progressBar.setIndeterminate(true);
			AQuery aQuery = new AQuery(this);
			Utils.log("Loading Questions From Server");
			Utils.log("SUBJECT ID " + subjectId);
			aQuery.ajax("https://api.example/quiz/?json=quiz/get_questions_by_subject&subject=" + subjectId, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject data, AjaxStatus status) {
							try {
								Utils.log("The url " + url);
								if (data != null) {
									if (data.getString("status").equalsIgnoreCase("ok")) {
										boolean hasQuestions = true;
										try {
											JSONArray array = data.getJSONArray("data");
											int arrayLength = array.length();
											Utils.log("JSON LENGTH: " + arrayLength);
											// A missing or empty "data" array counts as a subject
											// with no questions, so processJSON never sees an
											// empty list.
											if (arrayLength == 0) {
												hasQuestions = false;
											}
										} catch (JSONException jsonException) {
											hasQuestions = false;
											jsonException.printStackTrace();
										}
										if (hasQuestions) {
											// Stored in the field before processJSON starts,
											// because both of its worker threads read json.
											json = data;
											processJSON();
										} else {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													//Display error empty
													String toastText = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
															"Samahani, Somo hili halina maswali" : "Sorry, This subject has no questions";
													Toast.makeText(ProfilesActivity.this, toastText, Toast.LENGTH_LONG).show();
													progressDialog.dismiss();
												}
											});
										}
									} else {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progressDialog.dismiss();
												String toastText = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
														"Samahani, tumeshindwa kupakua maswali" : "Sorry, we couldn't download questions!";
												Toast.makeText(ProfilesActivity.this, toastText, Toast.LENGTH_LONG).show();
											}
										});

									}
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progressDialog.dismiss();
											String toastext = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
													"Samahani, tumeshindwa kupakua maswali" : "Sorry, we couldn't download questions!";

											Toast.makeText(ProfilesActivity.this, toastext, Toast.LENGTH_LONG).show();
										}
									});

								}

							} catch (Exception exception) {
								exception.printStackTrace();
								// The catch runs on the callback's thread and shows its toast
								// directly, unlike the branches above, which post to the UI
								// thread.
								progressDialog.dismiss();
								String toastText = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
										"Samahani, tumeshindwa kupakua maswali" : "Sorry, we couldn't download questions!";
								Toast.makeText(ProfilesActivity.this, toastText, Toast.LENGTH_LONG).show();
							}
						}
					});
		} else {
			//Let the Player Know the questions couldn't be downloaded
			progressDialog.dismiss();
			String toastText = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
					"Samahani, tumeshindwa kupakua maswali" : "Sorry, we couldn't download questions!";
			Toast.makeText(ProfilesActivity.this, toastText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True only when there is an active network and it reports connected.
	 */
	private boolean isAvailable() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Starts two threads. One saves questions and writes progressUpdate; the other copies
	 * progressUpdate into the bar every 50 ms and, when the bar is full, moves on to the next
	 * subject. A delayed UI task changes the text and makes the bar determinate.
	 */
	private void processJSON() {

		progressUpdate = 0; //this subject's progress starts over
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					//Change the message accordingly
					if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
						TextView text1 = (TextView) progressDialog.findViewById(R.id.text1);
						TextView text2 = (TextView) progressDialog.findViewById(R.id.text2);
						text1.setText("Please wait while we");
						text2.setText("process questions!");
					}
					progressTextUpdated = true;
				}
				if (progressBar != null) {
					progressBar.setIndeterminate(false);
				}
			}
		}, 1000);

		//Process The Text In a separate thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray data = json.getJSONArray("data");
					Utils.log("DOWNLOAD ARRAY LENGTH: " + data.length());
					//Update the progress bar for questions download as well
					int arrayLength = data.length();
					for (int i = 0; i < arrayLength; i++) {
						// The worker posts the text change itself in case it reaches a question
						// before the delayed task has run; either path sets the flag.
						if (!progressTextUpdated) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (progressDialog != null) {
										//Change the message accordingly
										if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
											TextView text1 = (TextView) progressDialog.findViewById(R.id.text1);
											TextView text2 = (TextView) progressDialog.findViewById(R.id.text2);
											text1.setText("Please wait while we");
											text2.setText("process questions!");
										}
										progressTextUpdated = true;
									}
								}
							});
						}
						// Set before the question is parsed, so the bar also moves for French
						// entries and for questions that are already stored.
						progressUpdate = i;
						Utils.log("PROGRESS SO FAR: " + i);
						JSONObject eachQuestionData = data.getJSONObject(i);

						if ("French".equals(eachQuestionData.getString("language"))) {
							//not interested in french translations.
							Utils.log("Language : " + eachQuestionData.getString("language"));
						} else {
							//Get each question id and check if we already have saved that question in db for that language

							long serverQuestionId = eachQuestionData.getLong("id");
							JSONObject questionContent = eachQuestionData.getJSONObject("questionContent");
							JSONObject solutionContent = eachQuestionData.getJSONObject("solutionContent");
							JSONObject hierarchy = eachQuestionData.getJSONObject("hierarchy");
							Utils.log("Language: " + eachQuestionData.getString("language"));
							Utils.log("Question: " + questionContent.getJSONArray("question").get(0).toString());

							// A question counts as stored when both its server id and its language
							// match, so the same id in another language is saved as a separate
							// row.
							List<Questions> savedQuestion = Select.from(Questions.class).where(Condition.prop("serverqid").eq
									(serverQuestionId)).where(Condition.prop("language").eq(eachQuestionData.getString("language"))).list();

							if (savedQuestion.isEmpty()) {
								//Save the question to the database
								Questions questions = new Questions();
								questions.setServerqid(serverQuestionId);
								questions.setLanguage(eachQuestionData.getString("language"));
								questions.setQuestion(questionContent.getJSONArray("question").get(0).toString());
								// This flag only turns on extra logging for one question text.
								boolean isNineSidesQuestion = questionContent.getJSONArray("question").get(0).toString().equalsIgnoreCase("A shape with nine sides is called?");

								// The explanation is optional; an empty explanation array leaves
								// it unset.
								if (solutionContent.getJSONArray("explanation").length() != 0) {
									questions.setExplanation(solutionContent.getJSONArray("explanation").get(0).toString());
								}
								questions.setDifficultylevel(eachQuestionData.getString("difficulty"));
								questions.setMultipleChoice(true);
								questions.setSubject(hierarchy.getLong("subject_id"));
								questions.setSubtopic(hierarchy.getLong("topic_id"));
								// save() returns the new row id, which every answer option below
								// stores as its question link.
								long questions_id = questions.save();

								//now save the answer options with the question id
								//this saves answer option in the database immediately
								if (eachQuestionData.getString("type").equalsIgnoreCase("Multiple Choice")) {
									List<AnswerOptions> answersList = new ArrayList<>();
									JSONArray answerChoices = questionContent.getJSONArray("answerChoices");


									if (isNineSidesQuestion) {
										Utils.log("Answer Options " + answerChoices.toString());
									}

									// check for duplicated answer choices
									boolean hasDuplicates = isAnswerDuplicated(answerChoices);

									// Without duplicates, choice j is correct when j equals the
									// first value of the answer array, so an answer of [2] marks
									// the third choice.
									if (!hasDuplicates) {
										for (int j = 0; j < answerChoices.length(); j++) {
											JSONObject answerOptions = answerChoices.getJSONObject(j);
											JSONArray correctOptions = solutionContent.getJSONArray("answer");

											String answerOptionstr = Html.fromHtml(answerOptions.getString("content")).toString();
											boolean iscorrect;

											if (isNineSidesQuestion) {
												Utils.log("Correct Answer Index: " + correctOptions.toString());
											}
											iscorrect = Integer.parseInt(correctOptions.get(0).toString()) == j;
											AnswerOptions options = new AnswerOptions(iscorrect, answerOptionstr, questions_id);
											options.save();//Save this answer option
											answersList.add(options);
										}
									} else {
										//With duplicated choices the first choice holds the correct answer text
										String correctAnswerText = Html.fromHtml(answerChoices.getJSONObject(0).getString("content")).toString();
										// The first choice is only used as the correct text and is
										// not saved. ["5","3","5","7"] stores 3, 5 and 7, with 5
										// correct.
										for (int j = 1; j < answerChoices.length(); j++) {
											JSONObject answerOptions = answerChoices.getJSONObject(j);
											String answerOptionstr = Html.fromHtml(answerOptions.getString("content")).toString();
											boolean iscorrect = false;
											if (answerOptionstr.equalsIgnoreCase(correctAnswerText)) {
												iscorrect = true;
												if (isNineSidesQuestion) {
													Utils.log("Correct Answer found: " + answerOptionstr);
												}
											}
											AnswerOptions options = new AnswerOptions(iscorrect, answerOptionstr, questions_id);
											options.save();//Save this answer option
											answersList.add(options);
										}
									}

									questions.setAnswerOptions(answersList);
								} else {
									// Any other type is treated as true/false. An answer of true
									// makes the first option (TRUE or KWELI) correct, and false
									// makes the second one correct.
									int correctOption = solutionContent.getBoolean("answer") ? 0 : 1;
									boolean correct = correctOption == 0;

									if (correct) {
										if (eachQuestionData.getString("language").equalsIgnoreCase("English")) {
											//doing the first answer option
											AnswerOptions options = new AnswerOptions(true, "TRUE", questions_id);
											options.save();
											//doing the second answer option
											AnswerOptions options2 = new AnswerOptions(false, "FALSE", questions_id);
											options2.save();
										} else if (eachQuestionData.getString("language").equalsIgnoreCase("Kiswahili")) {
											//doing the first answer option
											AnswerOptions options = new AnswerOptions(true, "KWELI", questions_id);
											options.save();
											//doing the second answer option
											AnswerOptions options2 = new AnswerOptions(false, "SI KWELI", questions_id);
											options2.save();
										}
									} else {
										if (eachQuestionData.getString("language").equalsIgnoreCase("English")) {
											//doing the first answer option
											AnswerOptions options = new AnswerOptions(false, "TRUE", questions_id);
											options.save();
											//doing the second answer option
											AnswerOptions options2 = new AnswerOptions(true, "FALSE", questions_id);
											options2.save();
										} else if (eachQuestionData.getString("language").equalsIgnoreCase("Kiswahili")) {
											//doing the first answer option
											AnswerOptions options = new AnswerOptions(false, "KWELI", questions_id);
											options.save();
											//doing the second answer option
											AnswerOptions options2 = new AnswerOptions(true, "SI KWELI", questions_id);
											options2.save();
										}
									}

									//doing the "don't know" answer option
									if (eachQuestionData.getString("language").equalsIgnoreCase("English")) {
										// Each true/false question also gets a third option that
										// is always wrong. A language other than English or
										// Kiswahili gets no options at all.
										AnswerOptions options = new AnswerOptions(false, "No Answer", questions_id);
										options.save();
									} else if (eachQuestionData.getString("language").equalsIgnoreCase("Kiswahili")) {
										AnswerOptions options = new AnswerOptions(false, "SIJUI", questions_id);
										options.save();
									}
								}

								Utils.log(eachQuestionData.getString("language") + " Question Saved");
							}
						}
					}
				} catch (Exception e) {
					// The poller sets progress to progressUpdate plus 1, which is
					// Integer.MAX_VALUE; ProgressBar clamps that to max, which ends its loop.
					e.printStackTrace();
					//Stopped by an error: let the progress loop below reach max and go on
					progressUpdate = Integer.MAX_VALUE - 1;
				}
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//Match the progress bar to the number of questions
					progressBar.setMax(json.getJSONArray("data").length());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Progress is the question index plus 1, so for 40 questions index 39 gives 40,
				// which equals max and ends the loop.
				while (progressBar.getProgress() < progressBar.getMax()) {
					try {
						progressBar.setProgress(progressUpdate + 1);
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// The subject is recorded as loaded before downloads is incremented, because
				// downloads still points at it here.
				addSubjectToLoadedList(subjectIdsList.get(downloads));
				downloads++;
				progressDialog.dismiss();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The intro music stops for good once a subject's questions are processed.
						if (player != null) {
							if (player.isPlaying()) {
								player.stop();
							}
							player.release();
							player = null;
						}
						// Continues while subjects remain: with 3 subject ids, after the third one
						// downloads is 3, and 4 <= 3 is false, so the chain ends.
						if (downloads + 1 <= subjectIdsList.size()) {
							prepareForQuestionsDownload();
						}
					}
				});

			}
		}).start();
	}

	/**
	 * Shows a spinner and fetches the subjects of one age id. Each subject is saved or updated and
	 * its topics are requested; then the chain goes on to the next unloaded age id, or to the
	 * question downloads when none is left.
	 */
	private void populateSubjects(final String ageId) {
		mDialog = new ProgressDialog(this);
		mDialog.setIndeterminate(true);
		mDialog.setMessage("Please wait....");
		mDialog.show();
		AQuery aQuery = new AQuery(this);
		JSONObject json = new JSONObject();
		Map<String, String> params = new HashMap<>();
		params.put("params", json.toString());

		final List<Subject> subjects = new ArrayList<>();

		aQuery.ajax("https://api.example/quiz/?json=quiz/get_subjectsbyuser&age_id=" + ageId, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject data, AjaxStatus status) {
						try {
							// A null response throws here; the catch still dismisses the spinner
							// and starts the question downloads.
							JSONArray array = data.getJSONArray("subjects");

							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);
								String title = object.getString("title");
								String subject = object.getString("subject");
								Long apiSubjectId = object.getLong("api_subject_id");
								String age_Id = object.getString("age_id");

								Utils.log("api_subject_id " + apiSubjectId);

								int mathematics = 0, maths = 0;

								Subject subjectt = new Subject();
								// A subject is unlocked when either its title or its subject name
								// is Maths or Mathematics (ignoring case); every other subject is
								// locked.
								if (title.equalsIgnoreCase("Maths") || title.equalsIgnoreCase("Mathematics")) {
									maths = 1;
								}
								if (subject.equalsIgnoreCase("Maths") || subject.equalsIgnoreCase("Mathematics")) {
									mathematics = 1;
								}
								//Only maths is unlocked
								if (maths != 0 || mathematics != 0) {
									subjectt.setLockStatus("UNLOCKED");
								} else {
									subjectt.setLockStatus("LOCKED");
								}

								subjectt.setTitle(title);
								subjectt.setSubjectid(apiSubjectId.toString());
								subjectt.setSubject(subject);
								subjectt.setUseraccount(Statistics.getParentCode());
								subjectt.setAgeid(age_Id);
								Log.d("Saved Subject : ", subjectt.getSubject());
								subjects.add(subjectt);
							}
							// Existing rows are matched by parent code and subject id. New
							// subjects are inserted, and every matching row gets the server's lock
							// status, title and names.
							for (Subject subject : subjects) {
								List<Subject> subjectList = Select.from(Subject.class).where(Condition.prop("useraccount")
										.eq(Statistics.getParentCode())).where(Condition.prop("subjectid").eq(subject.getSubjectid())).list();

								if (subjectList.isEmpty()) {
									subject.save();

									populateTopics(subject.getSubjectid());

								} else {
									for (Subject subjectsFromList : subjectList) {
										subjectsFromList.setLockStatus(subject.getLockStatus());
										subjectsFromList.setTitle(subject.getTitle());
										subjectsFromList.setSubjectid(subject.getSubjectid());
										subjectsFromList.setSubject(subject.getSubject());
										subjectsFromList.save();
										// populateTopics runs once for each matching row, so
										// duplicate rows mean repeated topic requests.
										populateTopics(subject.getSubjectid());
									}

								}
							}

							//populate subjects in the next age id
							//loop through each id and if a certain id isn't in alreadyLoadedIds then populate subjects with that id
							if (counter < ageIdsList.size()) {
								boolean prepareForDownload = false;
								do {
									String nextAgeId = ageIdsList.get(counter);
									if (!alreadyLoadedIds.contains(nextAgeId)) {
										prepareForDownload = true;
										break;
									} else {
										counter++;
									}
								} while (counter < ageIdsList.size());
								if (prepareForDownload) {
									alreadyLoadedIds.add(ageIdsList.get(counter));
									// The current spinner is dismissed first, because the
									// recursive call replaces mDialog with a new one.
									mDialog.dismiss();
									populateSubjects(ageIdsList.get(counter));
									counter++;
								} else {
									if(mDialog != null){
										mDialog.dismiss();
									}
									prepareForQuestionsDownload();//Fire the question download
								}
							} else {
								if(mDialog != null){
									mDialog.dismiss();
								}
								prepareForQuestionsDownload();//Fire the question download
							}
						} catch (Exception exception) {
							exception.printStackTrace();
							//No subjects for this age group: the questions of the saved games still download
							if (mDialog != null) {
								mDialog.dismiss();
							}
							prepareForQuestionsDownload();
						}

					}
				});
	}

	/**
	 * Saves every subtopic of one subject, using the server's subtopic id as the row id; any
	 * failure in the response is ignored without logging.
	 */
	private void populateTopics(final String subjectId) {
		AQuery aQuery = new AQuery(this);
		String url = "https://api.example/quiz/?json=quiz/get_subtopics_by_subjects&subject=" + subjectId;

		aQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {

				try {

					JSONArray array = data.getJSONArray("subtopics");

					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						String title = object.getString("title");
						long subject_id = object.getLong("subject_id");
						Long id_api = object.getLong("api_subtopic_id");
						String subtopic_local = object.getString("subtopic_local");

						Utils.log("api_subtopic_id " + id_api);

						Subtopic subtopic = new Subtopic();
						subtopic.setId(id_api);
						subtopic.setSubtopic(title);
						subtopic.setSubject(subject_id);
						subtopic.setSubtopiclocal(subtopic_local);
						subtopic.save();

					}
				} catch (Exception e) {


				}

			}
		});
	}

	/**
	 * Appends to a comma-separated preference list, so "" plus 3 gives "3" and "3" plus 8 gives
	 * "3,8". An id that is already in the list is added again.
	 */
	private void addSubjectToLoadedList(String subjectId) {
		String savedSubjectsList = Statistics.getLoadedListOfSubjects();
		if (savedSubjectsList.equalsIgnoreCase("")) {
			savedSubjectsList = savedSubjectsList + subjectId;
		} else {
			savedSubjectsList = savedSubjectsList + "," + subjectId;
		}
		Statistics.saveLoadedSubjectsList(savedSubjectsList);
	}
}
