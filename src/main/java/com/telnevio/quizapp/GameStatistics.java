/*
 * Shows a player's quiz statistics inside one ViewFlipper: a report of totals, then a drill-down
 * from adventures to topics to a bar chart of per-level scores. onCreate fills the report and
 * loads the GameStats rows of the profile's first saved Game. It groups those rows by topic id in
 * statsMap and collects parallel subject and adventure lists for the adventures grid. Picking an
 * adventure narrows the subtopics to those with stats. Picking a topic splits that topic's
 * comma-separated difficulty, level and score strings into per-difficulty lists, which
 * populateChart draws. The nextPrevious field steps back navigation through flipper children 4, 3,
 * 2 and 0; leaving opens the activity named in the RETURN_CLASS extra.
 */
package com.telnevio.quizapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.adapters.AdventuresAdapter;
import com.telnevio.quizapp.adapters.TopicsAdapter;
import com.telnevio.quizapp.gamewizard.AdventureStageActivity;
import com.telnevio.quizapp.gamewizard.GameActivity;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.GameStats;
import com.telnevio.quizapp.model.Profile;
import com.telnevio.quizapp.model.Subtopic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GameStatistics extends AppCompatActivity implements Serializable {

    private Typeface gotham;
    private Typeface oogie;
    private LinearLayout mainLayout;
    private RelativeLayout mainHeader;
    /**
     * Children used here: 1 is the report, 2 the adventures grid, 3 the topics grid and 4 the
     * chart.
     */
    private ViewFlipper viewFlipper;
    private TextView headerText, scoreTxtView, userNameTxt, averagescoreTxt, questionsdoneTxt, topicsHeading, adventuresHeading,
            averageScoreUnderText, questionsDoneUnderText;
    private TextView graphTitle;
    /**
     * Loaded once in onCreate; every query and total on these screens is keyed by its id.
     */
    private Profile profile;
    private Button report, progress, easyButton, mediumButton, hardButton;
    /**
     * Adventure picked in the grid; getAdventure matches stats rows against it ignoring case, so
     * the chart shows only this adventure's record for a topic.
     */
    private String currentAdventure = "";
    /**
     * Parallel lists: entry i of subjectsList is the subject of the adventure at entry i of
     * adventuresList, and i is also the adapter position in the adventures grid.
     */
    private ArrayList<String> subjectsList, adventuresList;
    /**
     * Filled by splitDataByDifficulty for the selected topic; each score list pairs index by index
     * with its level list, and populateChart reads one pair.
     */
    private ArrayList<String> easyListScore, mediumListScore, hardListScore,
            easyListLevel, mediumListLevel, hardListLevel;
    /**
     * Set when prepareForChart replaces the header title, so onBackPressed restores the default
     * header text once.
     */
    private boolean headerChanged;
    /**
     * True after the report screen was shown; onBackPressed then reapplies the profile background
     * on the way back to child 0, since showReport replaced it.
     */
    private boolean reportVisited;
    private GridView topicsGrid, adventuresGrid;
    /**
     * topicId is the selected subtopic id as a string and is compared ignoring case against
     * statsMap keys.
     */
    private String subjectId, topicId, topicTitle, topicTitleLocal;
    /**
     * Trimmed topic id mapped to every GameStats row for that topic, across all adventures; filled
     * once by processScores.
     */
    private HashMap<String, ArrayList<GameStats>> statsMap;
    private BarChart chartView;

    // Flipper child to show when going back; -1 leaves the activity
    private int nextPrevious = -1;
    /**
     * Created on the main thread, so the delayed report runnable runs on the UI thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_statistics);
        handler = new Handler();
        gotham = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
        oogie = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");
        // The profile id comes from Statistics as a string and is parsed as a long, so a
        // non-numeric value throws here.
        profile = Profile.findById(Profile.class, Long.parseLong(Statistics.getProfile()));

        headerText = (TextView) findViewById(R.id.heading);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        graphTitle = (TextView) findViewById(R.id.graphTitle);
        chartView = (BarChart) findViewById(R.id.lineChart);
        topicsHeading = (TextView) findViewById(R.id.topicsTitle);
        topicsGrid = (GridView) findViewById(R.id.topicsGrid);
        adventuresHeading = (TextView) findViewById(R.id.adventuresTitle);
        adventuresGrid = (GridView) findViewById(R.id.adventuresGrid);
        easyButton = (Button) findViewById(R.id.easy);
        mediumButton = (Button) findViewById(R.id.medium);
        hardButton = (Button) findViewById(R.id.difficult);
        report = (Button) findViewById(R.id.gameStatistics);
        averageScoreUnderText = (TextView) findViewById(R.id.averageScoreText);
        questionsDoneUnderText = (TextView) findViewById(R.id.questionsDoneText);
        progress = (Button) findViewById(R.id.gameProgress);
        mainHeader = (RelativeLayout) findViewById(R.id.mainHeader);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        // Each difficulty button redraws the chart from lists already split for the current topic;
        // splitDataByDifficulty hides a button when its lists are empty.
        easyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                populateChart("Easy");
                // populateChart sets this child and back target itself on success; these two lines
                // also run when it returns early after its toast.
                viewFlipper.setDisplayedChild(4);
                nextPrevious = 3;
            }
        });

        mediumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                populateChart("Medium");
                viewFlipper.setDisplayedChild(4);
                nextPrevious = 3;
            }
        });

        hardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                populateChart("Hard");
                viewFlipper.setDisplayedChild(4);
                nextPrevious = 3;
            }
        });


        headerText.setTypeface(oogie);
        graphTitle.setTypeface(oogie);
        topicsHeading.setTypeface(oogie);
        adventuresHeading.setTypeface(oogie);

        // Only the Swahili setting changes labels here; any other language keeps the layout's
        // text.
        if(Statistics.getLanguage().equalsIgnoreCase("SWA")){
            headerText.setText("Ripoti yangu");
            topicsHeading.setText("Chagua Mada");
            adventuresHeading.setText("Chagua Safari");
            report.setText("Ripoti");
            progress.setText("Maendeleo yangu");
            easyButton.setText("Rahisi");
            mediumButton.setText("Kati");
            hardButton.setText("Ngumu");
            questionsDoneUnderText.setText("Maswali yaliyofanywa");
            averageScoreUnderText.setText("Wastani wa Maksi");
        }

        // The lists and the map must exist before processScores fills them and before any click
        // handler reads them.
        easyListScore = new ArrayList<>();
        mediumListScore = new ArrayList<>();
        hardListScore = new ArrayList<>();

        easyListLevel = new ArrayList<>();
        mediumListLevel = new ArrayList<>();
        hardListLevel = new ArrayList<>();

        subjectsList = new ArrayList<>();
        adventuresList = new ArrayList<>();
        statsMap = new HashMap<>();

        //Fill the report screen
        fillReport();

        // processScores must run before fillAdventuresScreen, which builds the grid only when the
        // parallel lists are non-empty.
        processScores();
        fillAdventuresScreen();

        //Initialize report button
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report opens after a 300 ms delay posted to the main-thread handler.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showReport();
                    }
                },300);
            }
        });

        //Initialize progress button
        progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // subjectsList is empty when the profile has no game or no stats rows, leaving the
                // adventures grid with nothing to show.
                if(subjectsList.isEmpty()){
                    String message = (Statistics.getLanguage().equalsIgnoreCase("ENG"))? "No progress to show currently!":
                            "Hujacheza michezo wowote";
                    Toast.makeText(GameStatistics.this, message, Toast.LENGTH_LONG).show();
                } else {
                    prepareBackground();
                    viewFlipper.setInAnimation(AnimationUtils.loadAnimation(GameStatistics.this, R.anim.fadein));
                    viewFlipper.setDisplayedChild(2);
                    // Clearing reportVisited stops onBackPressed from reapplying the background,
                    // which prepareBackground has already set on this path.
                    reportVisited = false;
                    // Back from the adventures screen goes to child 0.
                    nextPrevious = 0;
                }
            }
        });


    }

    /**
     * Totals come from Constants keyed by the profile id; the question count is appended to an
     * empty string to turn it into text.
     */
    private void fillReport() {

        scoreTxtView = (TextView) findViewById(R.id.userpoints);
        scoreTxtView.setTypeface(gotham);
        scoreTxtView.setText(Constants.getTotalScore(profile.getId()) + " Points");

        userNameTxt = (TextView) findViewById(R.id.unsername);
        userNameTxt.setTypeface(oogie);
        userNameTxt.setText(profile.getName());

        averagescoreTxt = (TextView) findViewById(R.id.averagescore);
        averagescoreTxt.setTypeface(gotham);
        averagescoreTxt.setText(Constants.getPercentageScore(profile.getId()) + "%");


        questionsdoneTxt = (TextView) findViewById(R.id.questionsdone);
        questionsdoneTxt.setTypeface(gotham);
        questionsdoneTxt.setText(Constants.getTotalQuestionsDone(profile.getId()) + "");
    }

    /**
     * Swaps in the report background and a transparent header before showing child 1;
     * onBackPressed undoes the background when reportVisited is true.
     */
    private void showReport() {
        mainLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.gamestatsbg));
        mainHeader.setBackgroundColor(Color.TRANSPARENT);
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
        viewFlipper.setDisplayedChild(1);
        reportVisited = true;
        nextPrevious = 0;
    }

    /**
     * Background and header colour shared by the adventure, topic and chart screens.
     */
    private void prepareBackground(){
        mainLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.profilebg));
        mainHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.review_green));
    }

    private void processScores() {
        String gameId;
        // Only the first Game row of the profile is used; its id, as a string, selects the stats
        // rows.
        List<Game> gameList = Select.from(Game.class).where(Condition.prop("useraccount").eq(profile.getId())).list();
        List<GameStats> gameHistory = null;

        if(gameList != null && !gameList.isEmpty()){
            gameId = gameList.get(0).getId().toString();
            gameHistory = Select.from(GameStats.class).where(Condition.prop("gameid").eq(gameId)).list();

            //Group game history by topic
            for(GameStats stat : gameHistory){

                // Values are trimmed so padded database values still match the subtopic ids and
                // adventure names they are compared with later.
                String currentTopic = stat.topicid.trim();
                String currentSubject = stat.subjectid.trim();
                String adventure = stat.adventure.trim();

                // An adventure is recorded once, with the subject of its first row, which keeps
                // both lists the same length and order. Example: rows (S1,A), (S1,A), (S2,B) give
                // subjects [S1,S2] and adventures [A,B].
                if(!adventuresList.contains(adventure)){
                    subjectsList.add(currentSubject);
                    adventuresList.add(adventure);
                }


                // A topic played in two adventures keeps both rows in one list; getAdventure
                // separates them later.
                if(!statsMap.containsKey(currentTopic)){
                    ArrayList<GameStats> tempList = new ArrayList<>();
                    tempList.add(stat);
                    statsMap.put(currentTopic, tempList);
                } else {
                    statsMap.get(currentTopic).add(stat);
                }

            }
        }
    }

    private void fillAdventuresScreen() {
        //Fill the adventures screen
        if(!subjectsList.isEmpty() && !adventuresList.isEmpty()) {
            // An exception while setting up the grid is printed, and the grid is left without the
            // adapter or click handler.
            try {
                adventuresGrid.setAdapter(new AdventuresAdapter(this, adventuresList));
                adventuresGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes both parallel lists, so the subject and the
                        // adventure always come from the same entry.
                        subjectId = subjectsList.get(position);
                        currentAdventure = adventuresList.get(position);
                        Utils.log("The subject Id is " + subjectId);
                        fillAndShowTopicsScreen();
                    }
                });
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void fillAndShowTopicsScreen(){
        //Show topics screen
        final List<Subtopic> filteredSubtopics =  filterTopics(Select.from(Subtopic.class).where(Condition.prop("subject").eq(subjectId)).list());

        // The list is empty when no subtopic of this subject has rows in statsMap; the toast then
        // leaves the current screen showing.
        if(filteredSubtopics.size() == 0){
            String message = (Statistics.getLanguage().equalsIgnoreCase("ENG"))? "You haven't started this adventure!":
                    "Hujaanza bado safari hii!";
            Toast.makeText(this,
                    message, Toast.LENGTH_LONG).show();
        } else {
            try {
                //Set the adapter
                topicsGrid.setAdapter(new TopicsAdapter(this, filteredSubtopics));
                topicsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        parent.setClickable(false);
                        Subtopic subtopic = filteredSubtopics.get(position);
                        // The id becomes topicId, the key splitDataByDifficulty looks for in
                        // statsMap.
                        topicId = String.valueOf(subtopic.getId());
                        topicTitle = subtopic.getSubtopic();
                        topicTitleLocal = subtopic.getSubtopiclocal();
                        prepareForChart();
                    }
                });
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
                viewFlipper.setDisplayedChild(3);
                // Back from the topics screen returns to the adventures screen.
                nextPrevious = 2;
            } catch (Exception e){
                // On failure the topics screen is not shown and nextPrevious keeps its value.
                String message = (Statistics.getLanguage().equalsIgnoreCase("ENG"))? "Sorry an error occurred!":
                        "Samahni, tatizo limetokea";
                Toast.makeText(this,
                        message, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Keeps, in query order, the subtopics whose id as a string is a statsMap key. Example: keys
     * {"4","9"} with subtopics 3, 4 and 9 give [4, 9].
     */
    private List<Subtopic> filterTopics(List<Subtopic> subtopics){
        Set<String> keySet = statsMap.keySet();
        List<Subtopic> nonBlankList = new ArrayList<>();

        for(Subtopic topic : subtopics){
            if(keySet.contains(String.valueOf(topic.getId()))){
                nonBlankList.add(topic);
            }
        }

        return nonBlankList;
    }

    /**
     * The chart opens on the first difficulty, Easy, Medium then Hard, that has scores.
     */
    private void prepareForChart(){
        // Refills the difficulty lists and button visibility before the title and the chart read
        // them.
        splitDataByDifficulty();
        headerChanged = true;
        if(Statistics.getLanguage().equalsIgnoreCase("ENG")){
            graphTitle.setText(topicTitle.toUpperCase());
            headerText.setText("Topic Progress");
        } else {
            // In Swahili the local title is used when present; a null or empty local title falls
            // back to the English one.
            if(topicTitleLocal != null && !topicTitleLocal.equalsIgnoreCase("")){
                graphTitle.setText(topicTitleLocal.toUpperCase());
                headerText.setText("Maendeleo ya Mada");
            } else {
                graphTitle.setText(topicTitle.toUpperCase());
                headerText.setText("Maendeleo ya Mada");
            }
        }
        // Hard is chosen whenever Easy and Medium are empty, even if Hard is empty too;
        // populateChart then only shows a toast.
        populateChart(!easyListScore.isEmpty() ? "Easy" : !mediumListScore.isEmpty() ? "Medium" : "Hard");
    }

    private void splitDataByDifficulty() {
        //Clear all the lists to prepare to populate them for the current topic
        if(!easyListScore.isEmpty())
            easyListScore.clear();
        if(!mediumListScore.isEmpty())
            mediumListScore.clear();
        if(!hardListScore.isEmpty())
            hardListScore.clear();
        if(!easyListLevel.isEmpty())
            easyListLevel.clear();
        if(!mediumListLevel.isEmpty())
            mediumListLevel.clear();
        if(!hardListLevel.isEmpty())
            hardListLevel.clear();
        // Only logs; the loop below then simply finds no key.
        if(statsMap.values().isEmpty()){
            Utils.log("THE MAP IS EMPTY");
        }
        for(String mapKey : statsMap.keySet()){
            // Only the key equal to topicId, ignoring case, is used.
            if(mapKey.equalsIgnoreCase(topicId)){
                final String ARRAY_PATTERN = "\\s*,\\s*";
                // Picks this adventure's row for the topic; with no such row all lists stay empty
                // and every difficulty button is hidden.
                GameStats stat = getAdventure(statsMap.get(mapKey));
                if(stat == null) continue;
                // The three fields are comma-separated strings read in parallel by index. Example:
                // difficulties "Easy, Hard, Easy", levels "1,6,2" and scores "8, 5,10" give Easy
                // levels [1,2] with scores [8,10], and Hard level [6] with score [5].
                ArrayList<String> difficultyArray = new ArrayList<>(Arrays.asList(stat.levelDifficulty.split(ARRAY_PATTERN)));
                ArrayList<String> scoresArray = new ArrayList<>(Arrays.asList(stat.levelscores.split(ARRAY_PATTERN)));
                ArrayList<String> levelsArray = new ArrayList<>(Arrays.asList(stat.level.split(ARRAY_PATTERN)));

                if(difficultyArray.size() != scoresArray.size() || difficultyArray.size() != levelsArray.size()){
                    Utils.log("Arrays are unequal... App might crash!");
                }

                int index = 0;
                // Any difficulty other than Hard or Medium, including unknown or empty text,
                // counts as Easy.
                for(String difficulty: difficultyArray){
                    if(difficulty.equalsIgnoreCase("Hard")){
                        hardListLevel.add(levelsArray.get(index));
                        hardListScore.add(scoresArray.get(index));
                    } else if(difficulty.equalsIgnoreCase("Medium")){
                        mediumListLevel.add(levelsArray.get(index));
                        mediumListScore.add(scoresArray.get(index));
                    } else {
                        easyListLevel.add(levelsArray.get(index));
                        easyListScore.add(scoresArray.get(index));
                    }
                    index++;
                }

                Utils.log("easyListLevel info = " + easyListLevel.size());
                Utils.log("mediumListLevel info = " + mediumListLevel.size());
                Utils.log("hardListLevel info = " + hardListLevel.size());
            }
        }

        // A button is hidden only when both its score list and its level list are empty.
        if(easyListScore.isEmpty() && easyListLevel.isEmpty()){
            easyButton.setVisibility(View.GONE);
        } else {
            easyButton.setVisibility(View.VISIBLE);
        }

        if(mediumListScore.isEmpty() && mediumListLevel.isEmpty()){
            mediumButton.setVisibility(View.GONE);
        } else {
            mediumButton.setVisibility(View.VISIBLE);
        }

        if(hardListScore.isEmpty() && hardListLevel.isEmpty()){
            hardButton.setVisibility(View.GONE);
        } else {
            hardButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns the first row whose adventure equals currentAdventure ignoring case, or null when
     * none matches.
     */
    private GameStats getAdventure(ArrayList<GameStats> statsList){
        for(GameStats s : statsList){
            if(s.adventure.equalsIgnoreCase(currentAdventure)){
                return s;
            }
        }
        return null;
    }

    /**
     * Draws one bar per non-empty score of the chosen difficulty, labels each with its level
     * within its journey, then shows child 4. Any text other than Hard or Medium selects Easy.
     */
    private void populateChart(String diff){
        //Determine which list to use
        ArrayList<String> currentListScore;
        ArrayList<String> currentListLevel;
        if(diff.equalsIgnoreCase("Hard")){
            currentListScore = hardListScore;
            currentListLevel = hardListLevel;
        } else if(diff.equalsIgnoreCase("Medium")){
            currentListScore = mediumListScore;
            currentListLevel = mediumListLevel;
        } else {
            currentListScore = easyListScore;
            currentListLevel = easyListLevel;
        }


        //Initialise the graph
        //loaded scores
        ArrayList<BarEntry> values = new ArrayList<BarEntry>();
        // With no scores the chart and the displayed child are left unchanged.
        if(currentListScore == null || currentListScore.size() == 0){
            String message = (Statistics.getLanguage().equalsIgnoreCase("ENG"))? "Sorry, we couldn't read your scores!":
                    "Samahani, tumeshindwa kusoma maksi zako";
            Toast.makeText(this,
                    message, Toast.LENGTH_LONG).show();

            return;
        }
        int i = 0;
        // Empty scores are skipped without advancing the x index, so the bars stay contiguous;
        // every other score must parse as a float.
        for(String score : currentListScore){
            if(score.isEmpty())
                continue;
            values.add(new BarEntry(Float.parseFloat(score), i));
            i++;
        }

        Utils.log("Data Entries in graph = " + i);
        String label = "Levels (L)";
        if(Statistics.getLanguage().equalsIgnoreCase("SWA")){
            label = "Hatua";
        }
        BarDataSet dataSet = new BarDataSet(values, label);
        // Bar labels drop the fraction, so 7.9 shows as 7.
        dataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int) value);
            }
        });

        // diff is replaced by its Swahili word only after it has chosen the lists, because the
        // chart description below prints it.
        boolean swahili = Statistics.getLanguage().equalsIgnoreCase("SWA");
        if (diff.equalsIgnoreCase("Easy")) {
            if(swahili){
                diff = "Rahisi";
            }
            // Each difficulty draws its bars in its own fixed colour.
            dataSet.setColor(Color.parseColor("#9C27B0"));
        } else if (diff.equalsIgnoreCase("Medium")) {
            if(swahili){
                diff = "Kati";
            }
            dataSet.setColor(Color.parseColor("#03A9F4"));
        } else {
            if(swahili){
                diff = "Ngumu";
            }
            dataSet.setColor(Color.parseColor("#CCD411"));
        }

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(dataSet);

        //Creating the X - axis labels from the stored levels
        ArrayList<String> xStringValues = new ArrayList<String>();
        //Use the retrieved level
        for(String level : currentListLevel){
            // Empty levels are skipped like empty scores, so labels line up with bars only when
            // blanks fall at the same positions in both lists.
            if(level.isEmpty())
                continue;
            // The stored level is an overall number; converting it to a position within its
            // journey makes labels restart at 1 for each journey.
            String correctLevel = "L " + levelIndexWithinJourney(Integer.parseInt(level));
            xStringValues.add(correctLevel);
        }
        BarData data = new BarData(xStringValues, dataSets);

        XAxis xAxis = chartView.getXAxis();
        xAxis.setGridLineWidth(1f);
        xAxis.setDrawLabels(true);

        YAxis yAxis = chartView.getAxisLeft();
        yAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int) value);
            }
        });
        yAxis.setDrawGridLines(false);
        yAxis.setSpaceTop(20f);
        // The Y axis is fixed from 0 to 11, whatever the scores are.
        yAxis.setAxisMinValue(0f);
        yAxis.setAxisMaxValue(11f);

        chartView.getAxisRight().setEnabled(false);
        chartView.setBorderWidth(2f);
        chartView.setMaxVisibleValueCount(3);
        chartView.zoom(1f, 1f, 0f, 0f);
        chartView.setDrawGridBackground(false);

        // set data
        chartView.setData(data);
        chartView.setDrawBorders(true);
        chartView.setBorderColor(Color.GRAY);
        chartView.setDragEnabled(true);
        // At most 10 bars are visible at once; dragging scrolls to the rest.
        chartView.setVisibleXRange(10);
        if(Statistics.getLanguage().equalsIgnoreCase("SWA")){
            chartView.setDescription("Maendeleo yangu kwenye "+ topicTitle + " \"" + diff + "\"");
        } else {
            chartView.setDescription("Your Progress In "+ topicTitle + " \"" +diff + "\"");
        }


        chartView.animateXY(500, 500);
        chartView.invalidate();
        // No in-animation, so switching difficulty redraws in place without a fade.
        viewFlipper.setInAnimation(null);
        viewFlipper.setDisplayedChild(4);
        // Back from the chart goes to the topics screen.
        nextPrevious = 3;

    }

    // Converts an overall level number into its index within the journey it falls in
    private int levelIndexWithinJourney(int level){

        // Stays 1 when the list is empty or the level exceeds the sum of all journey lengths.
        int index = 1;

        ArrayList<String> journeys = convertStringToArrayList(Statistics.getJourneysLengthArray());

        // Subtracts each journey length in turn until the level falls inside one. Example with
        // "[5, 5, 10]": level 7 becomes 2, then -3, giving -3 + 5 = 2; level 5 reaches 0 and gives
        // 5; level 0 gives 0.
        for(int i = 0; i < journeys.size(); i++){
            level -= Integer.parseInt(journeys.get(i));
            if(level < 0) {
                index = level + Integer.parseInt(journeys.get(i));
                break;
            } else if(level == 0) {
                index = Integer.parseInt(journeys.get(i));
                break;
            }
        }

        return index;
    }

    /**
     * Expects a bracketed list such as "[5, 5, 10]"; the first and last characters are dropped
     * without a check, and a string shorter than two characters throws.
     */
    private ArrayList<String> convertStringToArrayList(String strJourneysLength){
        // Strip the enclosing brackets and split the string.
        String[] strJourneysLengthList = strJourneysLength.substring(1, strJourneysLength.length() - 1).split("\\s*,\\s*");
        // Convert array to list. "Arrays.asList(T... items)" function is used to do this.
        ArrayList<String> journeysList = new ArrayList<String>(Arrays.asList(strJourneysLengthList));
        // remove drops only the first empty entry; "[]" yields an empty list this way.
        if(journeysList.contains("")){
            //remove the extra ""
            journeysList.remove("");
            //Return
            return journeysList;
        }

        return journeysList;
    }


    @Override
    public void onBackPressed() {
        // Example path: from the chart (3) back shows child 3 and sets 2; next, child 2 and 0;
        // next, child 0 and -1; the next press leaves the activity.
        if (nextPrevious == -1) {
            returnToCallerActivity();
        } else {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.left_to_right));
            // Resets the header once after leaving the chart; in Swahili the second call
            // overwrites the English text.
            if(headerChanged){
                headerText.setText("Game Statistics");
                if (Statistics.getLanguage().equalsIgnoreCase("SWA")) {
                    headerText.setText("Ripoti yangu");
                }
                headerChanged = false;
            }
            // From the topics screen the next target is 0, so the report, child 1, is skipped.
            if (nextPrevious == 2) {
                viewFlipper.setDisplayedChild(nextPrevious);
                nextPrevious = 0;
            } else {
                // Returning to child 0 after the report restores the background that showReport
                // replaced.
                if (nextPrevious == 0 && reportVisited) {
                    prepareBackground();
                }
                viewFlipper.setDisplayedChild(nextPrevious);
                nextPrevious -= 1;
            }
        }
    }

    /**
     * Makes the tapped view unclickable before leaving.
     */
    public void onClickCancel(View view) {
        view.setClickable(false);
        returnToCallerActivity();
    }

    private void returnToCallerActivity(){
        // The extra names the screen to open; any name not matched below opens ProfilesActivity.
        String returnActivity = getIntent().getStringExtra("RETURN_CLASS");
        Intent intent;
        if(returnActivity.equalsIgnoreCase("GameActivity")) {
            intent = new Intent(this, GameActivity.class);
            fillIntentWithExtras(intent, returnActivity);
        } else if(returnActivity.equalsIgnoreCase("AdventureHomeActivity")){
            intent = new Intent(this, AdventureHomeActivity.class);
            fillIntentWithExtras(intent, returnActivity);
        } else if(returnActivity.equalsIgnoreCase("SubjectsActivity")) {
            intent = new Intent(this, SubjectsActivity.class);
            fillIntentWithExtras(intent, returnActivity);
        }  else if(returnActivity.equalsIgnoreCase("AdventureStageActivity")) {
            intent = new Intent(this, AdventureStageActivity.class);
            fillIntentWithExtras(intent, returnActivity);
        } else if(returnActivity.equalsIgnoreCase("CongratulationsActivity")){
            // CongratulationsActivity gets the VISITED flag instead of game extras.
            intent = new Intent(this, CongratulationsActivity.class);
            intent.putExtra("VISITED", true);
        } else {
            intent = new Intent(this, ProfilesActivity.class);
        }
        // Every target gets the fragment extra; NEW_TASK with CLEAR_TASK starts it as the root of
        // a new task, clearing the activities beneath it from the back stack.
        intent.putExtra("fragment", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // This activity finishes right after starting the target with a fade transition.
        finish();
    }

    /**
     * Adds extras only for the GameActivity and TopicsActivity names; any other name leaves the
     * intent unchanged. Exceptions are printed and swallowed, so the caller still starts the
     * activity with whatever extras were added before the failure.
     */
    public void fillIntentWithExtras(Intent intent, String returnActivity) {
        try {
            //Fill the intent with necessary extras according to the activity
            if (returnActivity.equalsIgnoreCase("GameActivity")) {
                fillIntentWithExtras(intent);
            } else if (returnActivity.equalsIgnoreCase("TopicsActivity")) {
                //Determine subject
                intent.putExtra("subject", Statistics.getSubject());
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds GameActivity's resume state from the Game found by Statistics' current game id,
     * copying its topic, level, question index, score and rewards index; the game id and
     * currenttopic must be numeric strings.
     */
    private void fillIntentWithExtras(Intent intent){
        //Get the Game
        Game savedGame = Game.findById(Game.class, Long.parseLong(Statistics.getCurrentGameId()));

        // Topic id
        intent.putExtra("subtopic", Long.parseLong(savedGame.currenttopic));

        // Level Index
        intent.putExtra("levelIndex", savedGame.currentlevel);

        // Question Index
        intent.putExtra("questionIndex", savedGame.lastquestionindex);

        // Set actual achieved score.
        intent.putExtra("score", savedGame.currentscore);

        //Set the rewardsIndex
        intent.putExtra("rewardsIndex", savedGame.rewardsIndex);

        //Tell game activity that this game was resumed from saved
        intent.putExtra("newGameActivity", true);

        //Print the current question index
        Utils.log("lastquestionindex :" + savedGame.lastquestionindex);

        // Set the session question index, if any
        if(savedGame.sessionquestionindex>0) {
            // The session index, last score and failed-session flag are added only when positive
            // or true, so GameActivity finds them absent otherwise.
            intent.putExtra("lastQuestionIndex", savedGame.sessionquestionindex);
            Utils.log("sessionquestionindex :" + savedGame.sessionquestionindex);
        }

        // Set the last score, if any
        if(savedGame.currentscore>0){
            intent.putExtra("lastscore", savedGame.currentscore);
            Utils.log("currentscore :" + savedGame.currentscore);
        }

        // Flag to inform game activity that last session question list was not completed
        if(savedGame.failedquestionsession){
            intent.putExtra("failedquestionsession",savedGame.failedquestionsession );
            Utils.log("failedquestionsession :" + savedGame.failedquestionsession);
        }

        // Set the current failed questions array, if any
        if(savedGame.currentfailedquestions!=null && !savedGame.currentfailedquestions.isEmpty()) {

            // Array to hold all failed questions
            List<String> surpriseQuestions = new ArrayList<String>();

            // Check if it's more than 1 or only one
            if(savedGame.currentfailedquestions.contains(",")){
                // Populate the string
                String[] failedQsnsArray = savedGame.currentfailedquestions.split("\\s*,\\s*");
                String currentFailedIndex;
                // Spaces inside each piece are removed as well. Example: "3, 7,1 2" gives
                // ["3","7","12"].
                for(String index:failedQsnsArray) {
                    // Trim the whitespaces
                    currentFailedIndex =  index.replace(" ", "");
                    // Add to array of failed questions
                    surpriseQuestions.add(currentFailedIndex);
                }
            } else {
                // A value without commas is passed unchanged as a single entry.
                surpriseQuestions.add(savedGame.currentfailedquestions);
            }

            // Pass on the array list
            ArrayList<String> failedQuestionIndices = new ArrayList<String>(surpriseQuestions);
            intent.putStringArrayListExtra("failedQuestionIndices", failedQuestionIndices);
        }
    }
}
