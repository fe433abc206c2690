/*
 * Shows the topic grid for the chosen subject, first downloading and storing that subject's
 * questions when the subject is not yet in the loaded list. onCreate takes the subject from the
 * intent (mid-game) or from Statistics. It then either shows a blocking download dialog with
 * looping music and calls startQuestionsDownload, or goes straight to loadOfflineSubtopics. A
 * successful download hands the JSON to processJSON: one thread saves questions and answer options
 * while a second drives the progress bar from the shared volatile progressUpdate, then marks the
 * subject loaded and builds the grid. Tapping a topic opens AdventureHomeActivity when more than
 * ten questions are stored, otherwise calls onLoadQuestions to download that topic first; failures
 * show a toast and return to SubjectsActivity after two seconds.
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.adapters.TopicsAdapter;
import com.telnevio.quizapp.model.AnswerOptions;
import com.telnevio.quizapp.model.Questions;
import com.telnevio.quizapp.model.Subtopic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicsActivity extends AppCompatActivity {
	/**
	 * Assigned in loadOfflineSubtopics each time the grid is rebuilt.
	 */
	GridView gridView;
	/**
	 * Subject whose topics are shown; sent in every server request and matched against the subject
	 * column of stored subtopics.
	 */
	private String subjectId;
	private Typeface typeFace;
	private Typeface gotham;
	/**
	 * Blocking download dialog, created only on the download path; onStop sets it to null, so
	 * later callbacks that check for null skip it.
	 */
	private Dialog progressDialog;
	/**
	 * Created in startQuestionsDownload; redirectToSubjectsPage and processJSON post delayed work
	 * to it, so both depend on that method having run first.
	 */
	private Handler handler;
	/**
	 * Bar inside the download dialog; processJSON sets its maximum to the number of downloaded
	 * entries and its progress thread moves it.
	 */
	private ProgressBar progressBar;
	/**
	 * Subject-wide response, stored before processJSON so both of its threads can read the data
	 * array.
	 */
	private JSONObject json;
	/**
	 * Looping intro music, created only while questions download; released and set to null in
	 * onStop or when processing ends.
	 */
	private MediaPlayer player;
	/**
	 * True when the intent carries a gameId; it blocks the back button and makes the topic click
	 * forward gameId to the next screen.
	 */
	private boolean hasOngoingGame = false;
	private long gameId;
	/**
	 * Spinner shown while onLoadQuestions downloads one topic; dismissed in that request's finally
	 * block.
	 */
	private ProgressDialog mDialog = null;
	/**
	 * Index of the entry the saving thread in processJSON is on; volatile so the progress thread
	 * sees each new value.
	 */
	private volatile int progressUpdate = 0;
	/**
	 * Becomes true once the dialog shows its processing wording, so the saving loop stops posting
	 * the same text change.
	 */
	private boolean progressTextUpdated = false;
	/**
	 * Limits the subtopic request in loadOfflineSubtopics to one per activity instance, which
	 * stops the populateTopics callback from requesting again.
	 */
	private boolean subtopicsRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topics);
		// A gameId extra means a game is in progress: the subject comes from the intent and is
		// saved to Statistics, so hasCurrentSubjectBeenLoaded, which reads Statistics, checks that
		// same subject.
		if (getIntent().hasExtra("gameId")) {
			Utils.log("subjectId " + getIntent().getLongExtra("subjectId", 0));
			Utils.log("" + subjectId);
			hasOngoingGame = true;
			gameId = getIntent().getLongExtra("gameId", 0);
			subjectId = getIntent().getStringExtra("subjectId");
			Statistics.saveSubject(subjectId);
		} else {
			// Outside a game, the subject chosen earlier and stored in Statistics is used.
			subjectId = Statistics.getSubject();
			hasOngoingGame = false;
		}
		TextView topicsHeading = (TextView) findViewById(R.id.heading2);

		// Both fonts must be loaded before loadUpAndShowProgressDialog runs, because it applies
		// them to the dialog's texts.
		typeFace = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");
		gotham = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
		topicsHeading.setTypeface(typeFace);

		// Only the language code SWA gives the Swahili heading; any other value gives English.
		if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
			topicsHeading.setText("Chagua Mada");
		} else {
			topicsHeading.setText("Select Topic");
		}
		//Check if questions for the selected subject have been loaded
		if (!hasCurrentSubjectBeenLoaded()) {
			//Load up the progress dialog
			loadUpAndShowProgressDialog();
			//Start downloading questions
			startQuestionsDownload();
			//Load up the media player
			player = MediaPlayer.create(this, R.raw.intro);
			player.setLooping(true);
			player.setVolume(50, 50);
			player.start();
		} else {
			// Questions for this subject are already stored, so no dialog, music or download is
			// needed.
			loadOfflineSubtopics();
		}
	}


	/**
	 * Looks for the Statistics subject in the comma-separated list that addSubjectToLoadedList
	 * writes, ignoring case and any spaces around commas. Example: the list "3, 7" splits into "3"
	 * and "7", so subject "7" returns true and subject "5" returns false.
	 */
	private boolean hasCurrentSubjectBeenLoaded() {
		String currentSubject = Statistics.getSubject();
		String loadedSubjects = Statistics.getLoadedListOfSubjects();
		ArrayList<String> loadedSubjectsList = new ArrayList<String>(Arrays.asList(loadedSubjects.split("\\s*,\\s*")));
		int listSize = loadedSubjectsList.size();
		if (listSize == 0)
			return false;
		for (int i = 0; i < listSize; i++) {
			String subjectId = loadedSubjectsList.get(i);
			if (subjectId.equalsIgnoreCase(currentSubject))
				return true;
		}
		return false;
	}

	/**
	 * Builds and shows the non-cancelable download dialog and stores its progressBar, which
	 * startQuestionsDownload and processJSON use, so it must run before the download starts. For
	 * SWA the heading and both lines are replaced with Swahili text; otherwise the layout's own
	 * text stays until processJSON changes it.
	 */
	private void loadUpAndShowProgressDialog() {
		progressDialog = new Dialog(this, R.style.DialogTheme);
		progressDialog.setContentView(R.layout.activity_download_progress);
		TextView heading = (TextView) progressDialog.findViewById(R.id.heading);
		heading.setVisibility(View.VISIBLE);
		TextView text1 = (TextView) progressDialog.findViewById(R.id.text1);
		text1.setVisibility(View.VISIBLE);
		TextView text2 = (TextView) progressDialog.findViewById(R.id.text2);
		text2.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar);
		progressBar.setIndeterminate(false);
		progressBar.setVisibility(View.VISIBLE);
		if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
			heading.setText("Taarifa");
			text1.setText("Tafadhali subiri wakati");
			text2.setText("tunapakua maswali!");
		}
		heading.setTypeface(typeFace);
		text1.setTypeface(gotham);
		text2.setTypeface(gotham);
		// With touch and back cancelling both off, the dialog stays up until a download outcome or
		// onStop dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * onStop has normally already released the player and set both fields to null, so these checks
	 * usually find null here.
	 */
	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
		}
		super.onDestroy();
	}

	/**
	 * Dismisses the download dialog and releases the music when the activity leaves the screen;
	 * setting both to null makes onResume, onDestroy and the last step of processJSON skip them.
	 * Nothing here stops running download threads.
	 */
	@Override
	protected void onStop() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
		super.onStop();
	}

	/**
	 * Pauses the music without releasing it, so onResume can continue it.
	 */
	@Override
	protected void onPause() {
		if (player != null && player.isPlaying())
			player.pause();
		super.onPause();
	}


	/**
	 * Restarts the music only while the player still exists, that is, before onStop has released
	 * it.
	 */
	@Override
	protected void onResume() {
		if (player != null && !player.isPlaying()) {
			player.start();
			player.setLooping(true);
		}
		super.onResume();
	}

	/**
	 * During a game the user must pick a topic, so back only shows a toast; otherwise it returns
	 * to SubjectsActivity in a cleared task with questions_loaded set.
	 */
	@Override
	public void onBackPressed() {
		if (hasOngoingGame) {
			if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
				Toast.makeText(TopicsActivity.this, "Ili kumaliza mchezo wako, chagua mada", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(TopicsActivity.this, "To complete ongoing game select a topic", Toast.LENGTH_SHORT).show();
			}
		} else {
			Intent home = new Intent(TopicsActivity.this, SubjectsActivity.class);
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			home.putExtra("questions_loaded", true);
			startActivity(home);
			finish();
		}
	}


	/**
	 * Builds the grid from the Subtopic rows whose subject column equals subjectId. When none are
	 * stored and the server has not been asked yet, populateTopics fetches and saves them and
	 * calls this method again from its callback. Meanwhile the grid is built now with the empty
	 * list, then rebuilt with whatever was saved.
	 */
	private void loadOfflineSubtopics() {
		final List<Subtopic> subtopics = new ArrayList<>();
		Utils.log("Subject Id " + Statistics.getSubject());
		Iterator<Subtopic> iterator = Select.from(Subtopic.class)
				.where(Condition.prop("subject").eq(subjectId))
				.list().iterator();

		// Copied into a list because the click listener looks topics up by grid position.
		while (iterator.hasNext()) {
			Subtopic subtopic = iterator.next();
			subtopics.add(subtopic);
		}
		// The server is asked once a visit: when nothing comes back, the grid stays empty.
		if (subtopics.size() == 0 && !subtopicsRequested) {
			subtopicsRequested = true;
			populateTopics("" + subjectId);
		}
		try {
			gridView = (GridView) findViewById(R.id.topics);
			final TopicsAdapter topicsAdapter = new TopicsAdapter(TopicsActivity.this, subtopics);
			gridView.setAdapter(topicsAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(final AdapterView<?> parent, View v, final int position, long id) {
					// Blocks further taps on the grid while the chosen topic is handled.
					parent.setClickable(false);
					final Subtopic currentsubtopic = subtopics.get(position);
					final List<Questions> questionsList = Select.from(Questions.class)
							.where(Condition.prop("subtopic").eq(currentsubtopic))
							.list();
					Utils.log("Subtopic has: " + questionsList.size() + " Number of Questions!");
					// More than ten stored questions opens the game directly; ten or fewer
					// downloads the topic first. Example: with exactly 10 stored, the download
					// runs, and afterwards onLoadQuestions accepts 10, since it only refuses fewer
					// than ten.
					if (questionsList.size() > 10) {
						Intent adventureHome = new Intent(TopicsActivity.this, AdventureHomeActivity.class);
						// The chosen subtopic id is stored in Statistics before the game screen
						// starts.
						Statistics.saveSubtopic(currentsubtopic.getId().toString());
						if (hasOngoingGame) {
							adventureHome.putExtra("gameId", gameId);
						}
						// Clearing the task removes this screen, so back from the game cannot
						// return here.
						adventureHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						adventureHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(adventureHome);
						overridePendingTransition(R.anim.fadein, R.anim.fadeout);
						TopicsActivity.this.finish();
					} else {
						onLoadQuestions(subjectId, currentsubtopic.getId(),
								TopicsActivity.this, currentsubtopic);
					}
				}
			});
		} catch (Exception e) {
			// A failure while building the grid is only printed, leaving the grid as it was.
			e.printStackTrace();
		}
	}

	/**
	 * Requests the subject's subtopics and saves each one as a Subtopic row, using the server's
	 * api_subtopic_id as its id. The finally block always calls loadOfflineSubtopics, whatever the
	 * outcome, and subtopicsRequested keeps that call from sending another request.
	 */
	private void populateTopics(final String id) {
		AQuery baseQuery = new AQuery(this);
		baseQuery.ajax("https://quiz.learning.example/quiz/?json=quiz/get_subtopics_by_subjects&subject=" + id, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					Utils.log(Statistics.getParentCode());
					// A failed request gives a null json, so this line throws; that exception, and
					// one from any malformed entry, ends the loop silently, and entries saved
					// before it stay saved.
					JSONArray subtopics = json.getJSONArray("subtopics");
					for (int j = 0; j < subtopics.length(); j++) {
						JSONObject subtopic = subtopics.getJSONObject(j);
						String subtopicName = subtopic.getString("title");
						long subject_id = subtopic.getLong("subject_id");
						Long apiSubtopicId = subtopic.getLong("api_subtopic_id");
						String subtopiclocal = subtopic.getString("subtopic_local");
						Utils.log("api_subtopic_id " + apiSubtopicId);
						Subtopic newSubtopic = new Subtopic();
						newSubtopic.setId(apiSubtopicId);
						newSubtopic.setSubtopic(subtopicName);
						newSubtopic.setSubject(subject_id);
						newSubtopic.setSubtopiclocal(subtopiclocal);
						newSubtopic.save();
					}
				} catch (Exception e) {

				} finally {
					loadOfflineSubtopics();
				}
			}
		});
	}


	/**
	 * Downloads one topic's questions while a spinner shows and saves the new ones with their
	 * answer options. The finally block then counts the topic's stored questions and either opens
	 * the game or shows a not-enough-questions toast. sub is the subject id and id the topic id
	 * sent to the server; c is the context for the request and the spinner.
	 */
	public void onLoadQuestions(final String sub, final long id, final Context c, final Subtopic subtopic) {
		AQuery baseQuery = new AQuery(c);
		mDialog = new ProgressDialog(c);
		mDialog.setIndeterminate(true);
		mDialog.setMessage("Please wait....");
		mDialog.show();
		List<Questions> forgrid = new ArrayList<Questions>();
		baseQuery.ajax("https://quiz.learning.example/quiz/?json=quiz/get_questions_by_topic&topic=" + id + "&subject=" + sub, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					Utils.log("The url " + url);
					// Only a status of ok, in any case, is processed; any other status goes
					// straight to the finally block.
					if (json.getString("status").equalsIgnoreCase("ok")) {
						JSONArray data = json.getJSONArray("data");
						int questionCounter = 0;
						for (int i = 0; i < data.length(); i++) {
							Questions newQuestion = null;
							try {
								JSONObject question = data.getJSONObject(i);
								// French entries are only logged: they are neither saved nor
								// counted.
								if ("French".equals(question.getString("language"))) {
									Utils.log("Language : " + question.getString("language"));
								} else {
									long id = question.getLong("id");
									JSONObject questionContent = question.getJSONObject("questionContent");
									JSONObject solutionContent = question.getJSONObject("solutionContent");
									JSONObject hierarchy = question.getJSONObject("hierarchy");
									Utils.log("Language: " + question.getString("language"));
									Utils.log("Question: " + questionContent.getJSONArray("question").get(0).toString());
									// The same server question can be stored once per language; an
									// entry already stored in its language is skipped and not
									// counted.
									List<Questions> existingQuestion = Select.from(Questions.class)
											.where(Condition.prop("serverqid").eq(id))
											.where(Condition.prop("language").eq(question.getString("language")))
											.list();
									if (existingQuestion.isEmpty()) {
										newQuestion = new Questions();
										newQuestion.setServerqid(id);
										newQuestion.setLanguage(question.getString("language"));
										newQuestion.setQuestion(questionContent.getJSONArray("question").get(0).toString());
										// Only the first explanation is kept, and only when the
										// array is not empty.
										int hasExplanation = solutionContent.getJSONArray("explanation").length();
										if (hasExplanation != 0) {
											String theExplanation = solutionContent.getJSONArray("explanation").get(0).toString();
											newQuestion.setExplanation(theExplanation);
										}
										newQuestion.setDifficultylevel(question.getString("difficulty"));
										newQuestion.setMultipleChoice(true);
										newQuestion.setSubject(hierarchy.getLong("subject_id"));
										newQuestion.setSubtopic(hierarchy.getLong("topic_id"));
										forgrid.add(newQuestion);
										// The row id returned by save is the key every answer
										// option of this question points to.
										long questionId = newQuestion.save();
										String questionType = question.getString("type");
										if (questionType.equalsIgnoreCase("Multiple Choice")) {
											List<AnswerOptions> answerOptions = new ArrayList<AnswerOptions>();
											JSONArray answerChoices = questionContent.getJSONArray("answerChoices");
											Utils.log("Answer Options " + answerChoices.toString());
											// Chooses how the correct option is found: by the
											// index in the answer array when the choice texts are
											// distinct, or by matching choice 0's text when they
											// repeat.
											boolean hasDuplicates = isAnswerDuplicated(answerChoices);
											if (!hasDuplicates) {
												for (int k = 0; k < answerChoices.length(); k++) {
													JSONObject answerChoice = answerChoices.getJSONObject(k);
													JSONArray answerChoicesIndex = solutionContent.getJSONArray("answer");
													String correctText = answerChoice.getString("content");
													String finalChoice = Html.fromHtml(correctText).toString();
													Utils.log("Correct Answer Index: " + answerChoicesIndex.toString());
													// An option is correct when its position equals the
													// first entry of the answer array. Example: answer
													// [2] with four choices marks only k = 2 as true.
													boolean isTrue = Integer.parseInt(answerChoicesIndex.get(0).toString()) == k;
													AnswerOptions answerOption = new AnswerOptions(isTrue, finalChoice, questionId);
													answerOption.save();
													answerOptions.add(answerOption);
												}
											} else {
												// With repeated texts, choice 0 is taken as the
												// correct answer's text and is not stored itself;
												// later choices equal to it, ignoring case, are
												// marked true. Example: A, B, A, C stores B false, A
												// true and C false.
												JSONObject answerChoiceZero = answerChoices.getJSONObject(0);
												String correctText = answerChoiceZero.getString("content");
												String answerZero = Html.fromHtml(correctText).toString();
												for (int k = 1; k < answerChoices.length(); k++) {
													JSONObject answerChoice = answerChoices.getJSONObject(k);
													String remainderText = answerChoice.getString("content");
													String answer = Html.fromHtml(remainderText).toString();
													boolean isTrue = false;
													if (answer.equalsIgnoreCase(answerZero)) {
														//correct answer index is 0
														isTrue = true;
														Utils.log("Correct Answer found: " + answer);
													}
													AnswerOptions answerOption = new AnswerOptions(isTrue, answer, questionId);
													answerOption.save();
													answerOptions.add(answerOption);
												}
											}
											newQuestion.setAnswerOptions(answerOptions);
										} else {
											//The question type is True & False: 2 choices only
											boolean theanswer = solutionContent.getBoolean("answer");
											if (theanswer) {
												if (question.getString("language").equalsIgnoreCase("English")) {
													new AnswerOptions(true, "TRUE", questionId).save();
													new AnswerOptions(false, "FALSE", questionId).save();
												} else if (question.getString("language").equalsIgnoreCase("Kiswahili")) {
													new AnswerOptions(true, "KWELI", questionId).save();
													new AnswerOptions(false, "SI KWELI", questionId).save();
												}
											} else {
												if (question.getString("language").equalsIgnoreCase("English")) {
													new AnswerOptions(false, "TRUE", questionId).save();
													new AnswerOptions(true, "FALSE", questionId).save();
												} else if (question.getString("language").equalsIgnoreCase("Kiswahili")) {
													new AnswerOptions(false, "KWELI", questionId).save();
													new AnswerOptions(true, "SI KWELI", questionId).save();
												}
											}
											// A third, always false option is added (No Answer in
											// English, Sijui in Kiswahili).
											if (question.getString("language").equalsIgnoreCase("English")) {
												new AnswerOptions(false, "No Answer", questionId).save();
											} else if (question.getString("language").equalsIgnoreCase("Kiswahili")) {
												new AnswerOptions(false, "Sijui", questionId).save();
											}
										}
										Utils.log(question.getString("language") + " Question Saved");
										// Only newly saved questions count, and the loop stops
										// after 100 of them, so one call stores at most 100 new
										// questions.
										questionCounter++;
										if (questionCounter >= 100) {
											Utils.log("ADDITIONS DOWNLOAD IS BREAKING HERE");
											break;
										}
									}
								}
							} catch (Exception e) {
								// A malformed question is skipped, with any part of it already saved, so the
								// questions after it are still stored.
								e.printStackTrace();
								// The id is set only once save has run, so a question that failed
								// before saving leaves nothing to delete; otherwise its options
								// are removed by their question column, then the question.
								if (newQuestion != null && newQuestion.getId() != null) {
									AnswerOptions.deleteAll(AnswerOptions.class, "question = ?", "" + newQuestion.getId());
									newQuestion.delete();
								}
							}
						}
					} //end of json OK check


				} catch (Exception e) {

				} finally {
					// Runs even when the request failed or the status was not ok, so the spinner
					// is always dismissed and the stored count always decides the next step.
					mDialog.dismiss();
					List<Questions> quizlist = Select.from(Questions.class)
							.where(Condition.prop("subtopic").eq(subtopic.getId().toString()))
							.list();
					// Fewer than ten stored questions keeps the user here with a toast. Example: 9
					// stored shows the toast, while 10 opens the game.
					if (quizlist.size() < 10) {
						String toastMessage;
						if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
							toastMessage = "Mada hii haina maswali ya kutosha. Tafadhali chagua mada nyingine";
						} else {
							toastMessage = "Topic doesn't have enough questions. Please choose another topic";
						}
						Toast.makeText(TopicsActivity.this, toastMessage, Toast.LENGTH_LONG).show();
					} else {
						//Redirect to questions page
						Intent adventureHome = new Intent(TopicsActivity.this, AdventureHomeActivity.class);
						Statistics.saveSubtopic(subtopic.getId().toString());
						if (hasOngoingGame) {
							adventureHome.putExtra("gameId", gameId);
						}
						adventureHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						adventureHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						overridePendingTransition(R.anim.fadein, R.anim.fadeout);
						startActivity(adventureHome);
						TopicsActivity.this.finish();
					}

				}

			}
		});
	}

	/**
	 * Returns true when there are at least four choices and their rendered texts are fewer
	 * distinct values than choices. Fewer than four choices always gives false. A choice whose
	 * entry fails to parse is left out of the set, which also changes the count.
	 */
	private boolean isAnswerDuplicated(JSONArray questionAnswers) {
		// Collects the rendered text of each choice, so two entries with different markup but the
		// same visible text count as one.
		HashSet<String> hset = new HashSet<>();
		int ansArraySize = questionAnswers.length();
		if (ansArraySize >= 4) {
			String optionContent;
			for (int i = 0; i < ansArraySize; i++) {
				try {
					JSONObject answerChoice = questionAnswers.getJSONObject(i);
					optionContent = answerChoice.getString("content");
					String finalChoice = Html.fromHtml(optionContent).toString();
					hset.add(finalChoice);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Example: four choices reading A, B, A, C give a set of size 3, which differs from 4,
			// so the result is true.
			if (hset.size() != ansArraySize) {
				return true;
			}
		}
		return false;
	}

	private void startQuestionsDownload() {
		// Created before any branch, because every failure path ends in redirectToSubjectsPage,
		// which posts to this handler, and processJSON posts to it too.
		handler = new Handler();
		//Check if the device is online
		if (isAvailable()) {
			// The bar spins while the request runs; a delayed step in processJSON switches it back
			// to a counting bar.
			progressBar.setIndeterminate(true);
			//Fetch the Questions
			AQuery baseQuery = new AQuery(this);
			Utils.log("Loading Questions From Server");
			Utils.log("SUBJECT ID " + subjectId);
			baseQuery.ajax("https://quiz.learning.example/quiz/?json=quiz/get_questions_by_subject&subject=" + subjectId, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					try {
						Utils.log("The url " + url);
						// A null json here means the request produced no usable response.
						if (json != null) {
							// A missing status is taken as an error from the API.
							if (json.optString("status").equalsIgnoreCase("ok")) {
								int jsonArrayLength = 0;
								try {
									// A missing or non-array data field leaves the length at 0,
									// which is handled like a subject with no questions.
									jsonArrayLength = json.getJSONArray("data").length();
									Utils.log("JSON LENGTH: " + jsonArrayLength);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (jsonArrayLength > 0) {
									// Stored on the field because both threads started by
									// processJSON read it.
									TopicsActivity.this.json = json;
									processJSON();
								} else {
									//This subject has no questions so redirect to the subjects page
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											String message = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
													"Samahani, hii mada haina maswali" : "Sorry, This subject has no questions";
											Toast.makeText(TopicsActivity.this, message, Toast.LENGTH_LONG).show();
											if (progressDialog != null) {
												if (progressDialog.isShowing()) {
													progressDialog.dismiss();
												}
											}
											//Redirect to subjects page
											redirectToSubjectsPage();
										}
									});
								}
							} else {
								//Error from the API
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String message = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
												"Tatizo limetokea! Chagua somo lingine" : "An error occurred! Choose another subject";
										Toast.makeText(TopicsActivity.this, message, Toast.LENGTH_LONG).show();
										if (progressDialog != null) {
											if (progressDialog.isShowing()) {
												progressDialog.dismiss();
											}
										}
										//Redirect to subjects page
										redirectToSubjectsPage();
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String message = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
											"Tatizo limetokea! Chagua somo lingine" : "An error occurred! Choose another subject";
									Toast.makeText(TopicsActivity.this, message, Toast.LENGTH_LONG).show();
									if (progressDialog != null) {
										if (progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
									}
									//Redirect to subjects page
									redirectToSubjectsPage();
								}
							});
						}
					} catch (Exception e) {

					}

				}
			});
		} else {
			//This device has no network connection
			String message = Statistics.getLanguage().equalsIgnoreCase("SWA") ?
					"Tatizo limetokea! Chagua somo lingine" : "An error occurred! Choose another subject";
			Toast.makeText(TopicsActivity.this, message, Toast.LENGTH_LONG).show();
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			//Redirect to subjects page
			redirectToSubjectsPage();
		}
	}

	/**
	 * True only when an active network exists and is connected.
	 */
	private boolean isAvailable() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * After a two-second delay, clears the stored subject and returns to SubjectsActivity in a
	 * cleared task with questions_loaded set. It uses handler, so startQuestionsDownload must have
	 * created it.
	 */
	private void redirectToSubjectsPage() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent home = new Intent(TopicsActivity.this, SubjectsActivity.class);
				home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				home.putExtra("questions_loaded", true);
				Statistics.saveSubject("");
				startActivity(home);
				TopicsActivity.this.finish();
			}
		}, 2000);
	}

	/**
	 * Starts three pieces of work that share fields. A delayed UI step changes the dialog wording
	 * and makes the bar count after one second. A saving thread walks json's data array and
	 * publishes its index to progressUpdate. A progress thread copies progressUpdate + 1 to the
	 * bar every 50 ms until the bar reaches its maximum, then marks the subject loaded and
	 * rebuilds the grid on the UI thread.
	 */
	private void processJSON() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					// The wording changes only for ENG; for other languages the dialog keeps its
					// current text.
					if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
						TextView text1 = (TextView) progressDialog.findViewById(R.id.text1);
						text1.setText("Please wait while we");
						TextView text2 = (TextView) progressDialog.findViewById(R.id.text2);
						text2.setText("process questions!");
					}
					// Set whatever the language, so the saving loop stops posting the text change.
					progressTextUpdated = true;
				}
				if (progressBar != null) {
					progressBar.setIndeterminate(false);
				}
			}
		}, 1000);
		new Thread(new Runnable() {
			public void run() {
				// startQuestionsDownload has read this array before calling here.
				JSONArray data = json.optJSONArray("data");
				Utils.log("DOWNLOAD ARRAY LENGTH: " + data.length());
				int arrayLength = data.length();
				for (int i = 0; i < arrayLength; i++) {
					Questions newQuestion = null;
					try {
						// Until the wording has changed, each entry posts the same change to the
						// UI thread; after the flag is set, no more are posted.
						if (!progressTextUpdated) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (progressDialog != null) {
										if (Statistics.getLanguage().equalsIgnoreCase("ENG")) {
											TextView text1 = (TextView) progressDialog.findViewById(R.id.text1);
											text1.setText("Please wait while we");
											TextView text2 = (TextView) progressDialog.findViewById(R.id.text2);
											text2.setText("process questions!");
										}
										progressTextUpdated = true;
									}
								}
							});
						}
						// Published before parsing, so a French, already stored or failing entry
						// still advances the bar. Example: with 50 entries the last index is 49,
						// the bar reaches 50, its maximum, and the progress thread's loop ends.
						progressUpdate = i;
						Utils.log("PROGRESS SO FAR: " + i);
						JSONObject question = data.getJSONObject(i);
						if ("French".equals(question.getString("language"))) {
							Utils.log("Language : " + question.getString("language"));
						} else {
							long id = question.getLong("id");
							JSONObject questionContent = question.getJSONObject("questionContent");
							JSONObject solutionContent = question.getJSONObject("solutionContent");
							JSONObject hierarchy = question.getJSONObject("hierarchy");
							Utils.log("Language: " + question.getString("language"));
							Utils.log("Question: " + questionContent.getJSONArray("question").get(0).toString());
							List<Questions> existingQuestion = Select.from(Questions.class)
									.where(Condition.prop("serverqid").eq(id))
									.where(Condition.prop("language").eq(question.getString("language")))
									.list();
							// Same per-language check as in onLoadQuestions, but this loop has no
							// 100-question limit and runs over the whole array.
							if (existingQuestion.isEmpty()) {
								newQuestion = new Questions();
								newQuestion.setServerqid(id);
								newQuestion.setLanguage(question.getString("language"));
								newQuestion.setQuestion(questionContent.getJSONArray("question").get(0).toString());
								// Compares the question text with one fixed sentence; the result
								// only turns on extra logging of that question's choices and
								// answer index and changes nothing that is saved.
								boolean isNineSidesQuestion = questionContent.getJSONArray("question").get(0).toString().equalsIgnoreCase("A shape with nine sides is called?");
								int hasExplanation = solutionContent.getJSONArray("explanation").length();
								if (hasExplanation != 0) {
									String theExplanation = solutionContent.getJSONArray("explanation").get(0).toString();
									newQuestion.setExplanation(theExplanation);
								}
								newQuestion.setDifficultylevel(question.getString("difficulty"));
								newQuestion.setMultipleChoice(true);
								newQuestion.setSubject(hierarchy.getLong("subject_id"));
								newQuestion.setSubtopic(hierarchy.getLong("topic_id"));
								long questionId = newQuestion.save();
								String questionType = question.getString("type");
								if (questionType.equalsIgnoreCase("Multiple Choice")) {
									List<AnswerOptions> answerOptions = new ArrayList<AnswerOptions>();
									JSONArray answerChoices = questionContent.getJSONArray("answerChoices");
									if (isNineSidesQuestion) {
										Utils.log("Answer Options " + answerChoices.toString());
									}
									boolean hasDuplicates = isAnswerDuplicated(answerChoices);
									if (!hasDuplicates) {
										for (int k = 0; k < answerChoices.length(); k++) {
											JSONObject answerChoice = answerChoices.getJSONObject(k);
											// The answer array is read again for every choice;
											// only its first entry decides which index is correct.
											JSONArray answerChoicesIndex = solutionContent.getJSONArray("answer");
											String correctText = answerChoice.getString("content");
											String finalChoice = Html.fromHtml(correctText).toString();
											if (isNineSidesQuestion) {
												Utils.log("Correct Answer Index: " + answerChoicesIndex.toString());
											}
											boolean isTrue = Integer.parseInt(answerChoicesIndex.get(0).toString()) == k;
											AnswerOptions answerOption = new AnswerOptions(isTrue, finalChoice, questionId);
											answerOption.save();
											answerOptions.add(answerOption);
										}
									} else {
										// Same rule as in onLoadQuestions: choice 0 supplies the
										// correct text and is not stored, and later matches are
										// marked true.
										JSONObject answerChoiceZero = answerChoices.getJSONObject(0);
										String correctText = answerChoiceZero.getString("content");
										String answerZero = Html.fromHtml(correctText).toString();
										for (int k = 1; k < answerChoices.length(); k++) {
											JSONObject answerChoice = answerChoices.getJSONObject(k);
											String remainderText = answerChoice.getString("content");
											String answer = Html.fromHtml(remainderText).toString();
											boolean isTrue = false;
											if (answer.equalsIgnoreCase(answerZero)) {
												//correct answer index is 0
												isTrue = true;
												if (isNineSidesQuestion) {
													Utils.log("Correct Answer found: " + answer);
												}
											}
											AnswerOptions answerOption = new AnswerOptions(isTrue, answer, questionId);
											answerOption.save();
											answerOptions.add(answerOption);
										}
									}
									newQuestion.setAnswerOptions(answerOptions);
								} else {
									//The question type is True & False: 2 choices only
									boolean theanswer = solutionContent.getBoolean("answer");
									if (theanswer) {
										if (question.getString("language").equalsIgnoreCase("English")) {
											new AnswerOptions(true, "TRUE", questionId).save();
											new AnswerOptions(false, "FALSE", questionId).save();
										} else if (question.getString("language").equalsIgnoreCase("Kiswahili")) {
											new AnswerOptions(true, "KWELI", questionId).save();
											new AnswerOptions(false, "SI KWELI", questionId).save();
										}
									} else {
										if (question.getString("language").equalsIgnoreCase("English")) {
											new AnswerOptions(false, "TRUE", questionId).save();
											new AnswerOptions(true, "FALSE", questionId).save();
										} else if (question.getString("language").equalsIgnoreCase("Kiswahili")) {
											new AnswerOptions(false, "KWELI", questionId).save();
											new AnswerOptions(true, "SI KWELI", questionId).save();
										}
									}
									if (question.getString("language").equalsIgnoreCase("English")) {
										new AnswerOptions(false, "No Answer", questionId).save();
									} else if (question.getString("language").equalsIgnoreCase("Kiswahili")) {
										new AnswerOptions(false, "SIJUI", questionId).save();
									}
								}
								Utils.log(question.getString("language") + " Question Saved");
							}
						}
					} catch (Exception e) {
						// A malformed question is skipped, with any part of it already saved, so
						// the questions after it are still stored and the progress still ends.
						e.printStackTrace();
						if (newQuestion != null && newQuestion.getId() != null) {
							AnswerOptions.deleteAll(AnswerOptions.class, "question = ?", "" + newQuestion.getId());
							newQuestion.delete();
						}
					}
				} //end of for loop
			}
		}).start();
		new Thread(new Runnable() {
			public void run() {
				int maxProgress = 0;
				try {
					// The bar's maximum is the number of entries, matching the last progress value
					// of arrayLength when the saving thread reaches its last index.
					maxProgress = json.getJSONArray("data").length();
					progressBar.setMax(maxProgress);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Polls every 50 ms; the loop ends only when the progress reaches the maximum,
				// that is, once the saving thread has reached its last entry.
				while (progressBar.getProgress() < progressBar.getMax()) {
					try {
						progressBar.setProgress(progressUpdate + 1);
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The subject is recorded as loaded before the grid is built, so later visits skip
				// the download.
				addSubjectToLoadedList();
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On the UI thread, like onStop, so the player is released only once.
						if (player != null) {
							if (player.isPlaying()) {
								player.stop();
							}
							player.release();
							player = null;
						}
						// Rebuilds the grid from stored subtopics, fetching them from the server
						// if none exist yet.
						loadOfflineSubtopics();
					}
				});
			}
		}).start();
	}

	/**
	 * Appends the subject to the comma-separated loaded list, using subjectId when the Statistics
	 * subject is empty. Example: list "3" with subject "7" becomes "3,7", and an empty list
	 * becomes "7". A subject already in the list is appended again.
	 */
	private void addSubjectToLoadedList() {
		String subject = Statistics.getSubject().isEmpty() ? subjectId : Statistics.getSubject();
		String loadedSubjects = Statistics.getLoadedListOfSubjects();
		String updatedLoadedSubjects = loadedSubjects.equalsIgnoreCase("") ? loadedSubjects + subject : loadedSubjects + "," + subject;
		Statistics.saveLoadedSubjectsList(updatedLoadedSubjects);
	}

}
