package com.telnevio.quizapp.gamewizard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.Constants;
import com.telnevio.quizapp.ProfilesActivity;
import com.telnevio.quizapp.R;
import com.telnevio.quizapp.Statistics;
import com.telnevio.quizapp.Utils;
import com.telnevio.quizapp.adapters.TopicsChangeAdapter;
import com.telnevio.quizapp.drawers.BaseActivity;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.GameStats;
import com.telnevio.quizapp.model.Questions;
import com.telnevio.quizapp.model.Subtopic;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays one level of ten questions through QuestionPager. Progress is saved on the Game row after
 * every answer; at the end of the level the GameStats row and the subtopic difficulty are updated,
 * the level's reward shows and AdventureStageActivity opens.
 */
public class GameActivity extends BaseActivity
{

	private static final int LEVEL_SIZE = 10;
	private static final int GREEN = Color.parseColor("#4CAF50");
	private static final int RED = Color.parseColor("#F44336");

	private Game game;
	private long subtopicId;
	private int levelIndex;
	// Where the next level's fresh questions start in the question pool (Game.lastquestionindex)
	private int questionIndex;
	// Position inside the level (Game.sessionquestionindex)
	private int sessionQuestionIndex;
	private int rewardsIndex;
	private boolean startedNewAdventure;
	private boolean loadSpritesAfter16Levels;
	// Game score before this level, and the correct answers of this level
	private double baseScore;
	private int levelScore;
	private String difficulty;
	private List<Questions> levelQuestions = new ArrayList<Questions>();
	// The last level's failures, asked first; and this level's failures
	private ArrayList<String> replayIds = new ArrayList<String>();
	private ArrayList<String> failedIds = new ArrayList<String>();
	private boolean backPressedOnce;
	private boolean swahili;
	private Handler handler = new Handler();
	private TextView levelText;
	private TextView scoreText;
	private Typeface oogieBoogie;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_game, frameLayout);

		swahili = Statistics.getLanguage().equalsIgnoreCase("SWA");
		oogieBoogie = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");
		levelText = (TextView) findViewById(R.id.gameLevel);
		scoreText = (TextView) findViewById(R.id.gameScore);
		levelText.setTypeface(oogieBoogie);
		scoreText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf"));

		Drawable background = Constants.loadAsset(this, getFilesDir().getAbsolutePath() + "/worlds/" + Statistics.getWorld() + "/" + getString(R.string.levelbg));
		if (background != null) {
			findViewById(R.id.gameLayout).setBackground(background);
		}

		// Extras win; whatever is missing comes from the saved Game row.
		game = Game.findById(Game.class, Long.parseLong(Statistics.getCurrentGameId()));
		Intent intent = getIntent();
		subtopicId = intent.hasExtra("subtopic") ? intent.getLongExtra("subtopic", 0) : Long.parseLong(game.currenttopic);
		levelIndex = intent.getIntExtra("levelIndex", game.currentlevel);
		questionIndex = intent.getIntExtra("questionIndex", game.lastquestionindex);
		sessionQuestionIndex = intent.getIntExtra("lastQuestionIndex", game.sessionquestionindex);
		rewardsIndex = intent.getIntExtra("rewardsIndex", game.rewardsIndex);
		startedNewAdventure = intent.getBooleanExtra("startedNewAdventure", game.startedNewAdventure);
		loadSpritesAfter16Levels = intent.getBooleanExtra("loadSpritesAfter16Levels", game.loadSpritesAfter16Levels);
		double score = intent.getDoubleExtra("lastscore", intent.getDoubleExtra("score", game.currentscore));

		List<String> failed = new ArrayList<String>();
		if (intent.getBooleanExtra("failedquestionsession", game.failedquestionsession)) {
			if (intent.hasExtra("failedQuestionIndices")) {
				failed = intent.getStringArrayListExtra("failedQuestionIndices");
			} else if (game.currentfailedquestions != null && !game.currentfailedquestions.isEmpty()) {
				failed = Arrays.asList(game.currentfailedquestions.split("\\s*,\\s*"));
			}
		}

		// Inside a level the saved failures are this level's so far, and the saved score holds its
		// correct answers; at the start of a level they are the last level's, asked first.
		if (sessionQuestionIndex > 0) {
			failedIds.addAll(failed);
			levelScore = Math.max(0, sessionQuestionIndex - failedIds.size());
		} else {
			replayIds.addAll(failed);
		}
		baseScore = score - levelScore;
		Utils.log("Game level " + levelIndex + ", topic " + subtopicId + ", question " + questionIndex + "+" + sessionQuestionIndex);

		// AdventureStageActivity clears the flag every third level: offer the topics first.
		if (!game.skipSubtopicDialogueLoad && sessionQuestionIndex == 0) {
			showTopicsDialog();
		} else {
			startLevel();
		}
	}

	private String topicKey() {
		return Statistics.getCurrentGameId() + "," + subtopicId;
	}

	/**
	 * A level left part-way goes on with the questions saved in Game.currentQuestionSet. A new
	 * level is the last level's failures followed by questions of the current difficulty from
	 * questionIndex on, wrapping at the end; all difficulties when that one has too few.
	 */
	private void startLevel() {
		String language = swahili ? "Kiswahili" : "English";
		List<Questions> all = Select.from(Questions.class)
				.where(Condition.prop("subtopic").eq(subtopicId), Condition.prop("language").eq(language))
				.orderBy("id").list();
		difficulty = Statistics.getSubtopicDifficulty(topicKey() + ",Difficulty");
		List<Questions> pool = new ArrayList<Questions>();
		for (Questions question : all) {
			if (difficulty.equalsIgnoreCase(question.getDifficultylevel())) {
				pool.add(question);
			}
		}
		if (pool.size() < LEVEL_SIZE) {
			pool = all;
		}
		if (pool.isEmpty()) {
			Toast.makeText(this, swahili ? "Samahani, mada hii haina maswali" : "Sorry, this topic has no questions", Toast.LENGTH_LONG).show();
			goToProfiles();
			return;
		}

		// A saved set of another topic or language matches none of these questions.
		addQuestions(all, Arrays.asList(game.currentQuestionSet.split(",")));
		if (levelQuestions.size() < LEVEL_SIZE) {
			levelQuestions.clear();
			addQuestions(all, replayIds);
			int freshQuestions = LEVEL_SIZE - levelQuestions.size();
			for (int i = 0; i < freshQuestions; i++) {
				levelQuestions.add(pool.get((questionIndex + i) % pool.size()));
			}
			questionIndex = (questionIndex + freshQuestions) % pool.size();
			List<String> ids = new ArrayList<String>();
			for (Questions question : levelQuestions) {
				ids.add(question.getId().toString());
			}
			game.currentQuestionSet = TextUtils.join(",", ids);
		}
		showQuestion();
	}

	private void addQuestions(List<Questions> all, List<String> ids) {
		for (String id : ids) {
			for (Questions question : all) {
				if (levelQuestions.size() < LEVEL_SIZE && question.getId().toString().equals(id)) {
					levelQuestions.add(question);
				}
			}
		}
	}

	private void showQuestion() {
		if (sessionQuestionIndex >= levelQuestions.size()) {
			endLevel();
			return;
		}
		levelText.setText((swahili ? "Kiwango " : "Level ") + levelIndex + "   " + (sessionQuestionIndex + 1) + "/" + levelQuestions.size());
		showScore();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.gameQuestion, new QuestionPager(this, levelQuestions.get(sessionQuestionIndex)))
				.commitAllowingStateLoss();
	}

	private void showScore() {
		scoreText.setText((swahili ? "Alama: " : "Score: ") + Math.round(baseScore + levelScore));
	}

	public void confirmCorrectAnswer(Button tapped) {
		tapped.setBackgroundColor(GREEN);
		levelScore++;
	}

	public void confirmWrongAnswer(Button correctOption, Button tapped, Long questionId) {
		tapped.setBackgroundColor(RED);
		correctOption.setBackgroundColor(GREEN);
		failedIds.add(String.valueOf(questionId));
	}

	/**
	 * Called after every answer: saves the progress and shows the next question a second later,
	 * or ends the level after the last one.
	 */
	public void questionCount() {
		sessionQuestionIndex++;
		showScore();
		saveProgress();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					showQuestion();
				}
			}
		}, 1000);
	}

	private void saveProgress() {
		game.currenttopic = String.valueOf(subtopicId);
		game.currentlevel = levelIndex;
		game.lastquestionindex = questionIndex;
		game.currentscore = baseScore + levelScore;
		game.rewardsIndex = rewardsIndex;
		game.sessionquestionindex = sessionQuestionIndex;
		// Before the first answer the failures still to be asked are kept.
		List<String> failed = sessionQuestionIndex == 0 ? replayIds : failedIds;
		game.failedquestionsession = !failed.isEmpty();
		game.currentfailedquestions = TextUtils.join(",", failed);
		game.save();
	}

	private static String append(String commaList, String value) {
		return commaList == null || commaList.isEmpty() ? value : commaList + "," + value;
	}

	private void endLevel() {
		int total = levelQuestions.size();
		int accuracy = Math.round(levelScore * 100f / total);
		String gameId = Statistics.getCurrentGameId();
		String topicId = String.valueOf(subtopicId);

		List<GameStats> rows = Select.from(GameStats.class).where(Condition.prop("gameid").eq(gameId),
				Condition.prop("topicid").eq(topicId), Condition.prop("adventure").eq(Statistics.getWorld())).list();
		GameStats stats = rows.isEmpty() ? new GameStats() : rows.get(0);
		stats.gameid = gameId;
		stats.topicid = topicId;
		stats.adventure = Statistics.getWorld();
		stats.subjectid = game.currentsubject;
		stats.level = append(stats.level, String.valueOf(levelIndex));
		stats.levelscores = append(stats.levelscores, String.valueOf(levelScore));
		stats.levelaccuracy = append(stats.levelaccuracy, String.valueOf(accuracy));
		stats.levelDifficulty = append(stats.levelDifficulty, difficulty);
		// One entry per level: the failed question ids joined by ";", or "-" for none
		stats.wrongQuestionIndeces = append(stats.wrongQuestionIndeces, failedIds.isEmpty() ? "-" : TextUtils.join(";", failedIds));
		stats.save();

		// 80 % or more moves the topic one difficulty up.
		if (accuracy >= 80 && !difficulty.equalsIgnoreCase("Hard")) {
			String next = difficulty.equalsIgnoreCase("Medium") ? "Hard" : "Medium";
			Statistics.setSubtopicDifficulty(topicKey() + ",Difficulty", next);
			if (next.equals("Hard")) {
				Statistics.setHighestDifficultyLevelReached(topicKey() + ",Highest_Difficulty_Reached", true);
			}
		}

		int reward = rewardsIndex;
		int correct = levelScore;
		levelIndex++;
		rewardsIndex++;
		sessionQuestionIndex = 0;
		baseScore += levelScore;
		levelScore = 0;
		replayIds = failedIds;
		game.currentQuestionSet = "";
		game.numberofquestions += total;
		game.startedNewAdventure = startedNewAdventure;
		game.loadSpritesAfter16Levels = loadSpritesAfter16Levels;
		saveProgress();
		Utils.log("Level done: " + correct + "/" + total + ", next level " + levelIndex);

		showReward(reward, correct, total);
	}

	/**
	 * Shows reward image number rewardIndex of the world's rewards folder, when present, with the
	 * level score; then the adventure stage opens.
	 */
	private void showReward(int rewardIndex, int correct, int total) {
		RewardImageView rewardImage = (RewardImageView) findViewById(R.id.gameRewardImage);
		File[] rewards = new File(getFilesDir(), "worlds/" + Statistics.getWorld() + "/rewards").listFiles();
		if (rewards != null && rewardIndex < rewards.length) {
			Arrays.sort(rewards);
			rewardImage.setImageDrawable(Constants.loadAsset(this, rewards[rewardIndex].getAbsolutePath()));
		} else {
			rewardImage.setVisibility(View.GONE);
		}
		TextView rewardText = (TextView) findViewById(R.id.gameRewardText);
		rewardText.setTypeface(oogieBoogie);
		rewardText.setText(swahili ? "Umepata " + correct + " kati ya " + total : "You got " + correct + " of " + total + " right!");
		findViewById(R.id.gameReward).setVisibility(View.VISIBLE);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					openAdventureStage();
				}
			}
		}, 3000);
	}

	private void openAdventureStage() {
		Intent i = new Intent(GameActivity.this, AdventureStageActivity.class);
		i.putExtra("score", game.currentscore);
		i.putExtra("questionIndex", game.lastquestionindex);
		i.putExtra("rewardsIndex", game.rewardsIndex);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		startActivity(i);
		finish();
	}

	/**
	 * The current subject's topics; choosing one makes it the game's topic. Either way the dialog
	 * is not offered again until AdventureStageActivity clears the flag.
	 */
	private void showTopicsDialog() {
		final List<Subtopic> topics = new ArrayList<Subtopic>();
		String language = swahili ? "Kiswahili" : "English";
		for (Subtopic topic : Select.from(Subtopic.class).where(Condition.prop("subject").eq(game.currentsubject)).list()) {
			if (Select.from(Questions.class).where(Condition.prop("subtopic").eq(topic.getId()), Condition.prop("language").eq(language)).count() > LEVEL_SIZE) {
				topics.add(topic);
			}
		}

		final Dialog dialog = new Dialog(this, R.style.DialogTheme);
		dialog.setContentView(R.layout.game_topics_dialog);
		TextView heading = (TextView) dialog.findViewById(R.id.gameTopicsHeading);
		heading.setTypeface(oogieBoogie);
		heading.setText(swahili ? "Chagua mada" : "Choose a topic");

		ListView topicsList = (ListView) dialog.findViewById(R.id.gameTopicsList);
		topicsList.setAdapter(new TopicsChangeAdapter(this, topics));
		topicsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				long chosen = topics.get(position).getId();
				// A new topic starts at its first question.
				if (chosen != subtopicId) {
					subtopicId = chosen;
					questionIndex = 0;
					replayIds.clear();
				}
				Statistics.saveSubtopic(String.valueOf(subtopicId));
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				game.currenttopic = String.valueOf(subtopicId);
				game.skipSubtopicDialogueLoad = true;
				game.save();
				startLevel();
			}
		});
		dialog.show();
	}

	public void onClickMenu(View view) {
		saveProgress();
		super.openMenu("GameActivity");
	}

	private void goToProfiles() {
		Intent i = new Intent(GameActivity.this, ProfilesActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {
		// A second back press within 5 s goes to the profiles screen; the progress is already saved.
		if (backPressedOnce) {
			goToProfiles();
		} else {
			String message = Statistics.getLanguage().equalsIgnoreCase("ENG") ? "Click Back again to go to Profiles" : "Bonyeza tena urudi kwenye ukurasa wa kwanza";
			Toast.makeText(GameActivity.this, message, Toast.LENGTH_LONG).show();
			backPressedOnce = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					backPressedOnce = false;
				}
			}, 5000);
		}
	}
}
