/*
 * Shows a leaderboard of top scores fetched from a web service and, on back or cancel, relaunches
 * the screen that opened it. onCreate styles the header views, then getTopScores requests the
 * score list with a progress dialog showing. The response handler keeps only the entries whose
 * trailing age-group digit matches the current player's age band, and hands them to
 * loadLeaderBoard for the grid adapter. returnToCallerActivity reads the RETURN_CLASS extra to
 * pick the target activity, and fillIntentWithExtras adds extras to it, such as the saved game
 * state when returning to GameActivity.
 */
package com.telnevio.quizapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telnevio.quizapp.adapters.ScoreAdapter;
import com.telnevio.quizapp.avatarslides.HeaderGridView;
import com.telnevio.quizapp.gamewizard.AdventureStageActivity;
import com.telnevio.quizapp.gamewizard.GameActivity;
import com.telnevio.quizapp.model.Game;
import com.telnevio.quizapp.model.Profile;
import com.telnevio.quizapp.model.Score;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderBoardActivity extends AppCompatActivity {

    private Context context;
    Profile profile;
    TextView headerText;
    private HeaderGridView scoreGridView ;
    /**
     * Static and replaced on every getTopScores call; the response callback dismisses whichever
     * dialog this field holds at that moment.
     */
    static ProgressDialog mDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leader_board);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
        Typeface oogie = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");

        context = this;
        // The profile id is kept as a string in Statistics and must parse as a long, or onCreate
        // throws.
        profile = Profile.findById(Profile.class,Long.parseLong(Statistics.getProfile()));
        headerText = (TextView) findViewById(R.id.headerTxt);
        headerText.setTypeface(oogie);
        TextView indexHeader = (TextView)findViewById(R.id.indexheader);
        indexHeader.setTypeface(oogie);
        TextView usernameHeader = (TextView)findViewById(R.id.usernameheader);
        usernameHeader.setTypeface(oogie);
        TextView scoreheadTextHeader = (TextView)findViewById(R.id.scorehead);
        scoreheadTextHeader.setTypeface(oogie);

        // Only the SWA language replaces the header text; any other language keeps the layout's
        // text.
        if(Statistics.getLanguage().equalsIgnoreCase("SWA")){
            headerText.setText("Waliopata alama za juu");
        }

        getTopScores();
    }

    private void getTopScores() {
        Utils.log("getTopScores()");

        // Offline, no request is made: only a toast is shown and the grid stays without an
        // adapter.
        if(Constants.haveNetworkConnection(this)){
            AQuery aq = new AQuery(LeaderBoardActivity.this);
            mDialog = new ProgressDialog(this);
            mDialog.setIndeterminate(true);
            mDialog.setMessage("Please wait....");
            mDialog.show();
            String url = "https://scores.example/app/?json=app/get_topscores";

            aq.ajax(url,JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    try {
                        // Dismissed before any parsing so the dialog closes whatever the outcome;
                        // the catch dismisses it again for the failure path.
                        mDialog.dismiss();
                        // A null json from a failed request, or a response without a "scores"
                        // array, throws here and ends in the catch with no leaderboard loaded.
                        JSONArray jsonarray = json.getJSONArray("scores");
                        List<Score> topscores = new ArrayList<>();

                        for (int a =0; a < jsonarray.length(); a++) {
                            JSONObject scorejson = jsonarray.getJSONObject(a);

                            String username = scorejson.getString("user");
                            // score followed by a single age-group digit
                            String scorestr = scorejson.getString("score").trim();
                            // Blank score strings are skipped rather than parsed.
                            if(scorestr.length() < 1){
                                continue;
                            }

                            // For example, "1252" gives scoreval "125" and entryAgeGroup "2".
                            String scoreval = scorestr.substring(0,scorestr.length()-1);

                            String entryAgeGroup = scorestr.substring(scorestr.length()-1);

                            // The player's age is read again for each entry; a non-numeric age
                            // throws and aborts the whole list.
                            int age = Integer.parseInt(Statistics.getAge().trim());
                            // Bands: age 8 or less is "1", 9 to 11 is "2", anything older stays
                            // "3"; e.g. age 10 keeps only entries ending in "2".
                            String profileAgeGroup = "3";

                            // Age eight or less is group 1
                            if (age <= 8){
                                profileAgeGroup = "1";
                            }

                            // Age nine to eleven is group 2
                            else if (age <= 11) {
                                profileAgeGroup = "2";
                            }

                            if(!profileAgeGroup.equalsIgnoreCase(entryAgeGroup.trim())){
                                continue;
                            }

                            Score topscore = new Score();
                            topscore.username = username;
                            // A one-character score such as "2" leaves scoreval empty and scores
                            // 0; a non-numeric prefix throws, and the catch drops every entry, not
                            // just this one.
                            topscore.score = scoreval.trim().isEmpty() ?  0 : Integer.parseInt(scoreval.trim());

                            topscores.add(topscore);
                        }
                        // Entries keep the server's order, minus the filtered ones.
                        loadLeaderBoard(topscores);

                    }catch (Exception e){
                        e.printStackTrace();
                        mDialog.dismiss();
                    }
                }
            });

        }
        else{
            Toast.makeText(this, "There's no internet connectivity", Toast.LENGTH_LONG).show();
        }

    }

    // Score without its trailing age-group digit
    private int parseScore(String scorestr){
        int score = 0;

        if(scorestr.length() < 1){
            return score;
        }

        String scoreval = scorestr.substring(0,scorestr.length()-1);

        if(scoreval.isEmpty()){
            return score;
        }

        score = Integer.parseInt(scoreval);
        return score;
    }


    /**
     * Looks the grid up on each call and replaces its adapter; any failure is only printed,
     * leaving the previous contents.
     */
    public void loadLeaderBoard(List<Score> topscores){

        try{
            scoreGridView = (HeaderGridView)findViewById(R.id.scoresGrid);
            scoreGridView.setAdapter(new ScoreAdapter(LeaderBoardActivity.this,topscores));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Takes a View so it can serve as a click handler; it behaves exactly like the back button.
     */
    public void onCancel(View view){
        returnToCallerActivity();
    }

    @Override
    public void onBackPressed(){

        // super is not called, so the activity is never just popped; it is always replaced by a
        // relaunched caller.
        returnToCallerActivity();
    }


    private void returnToCallerActivity(){
        Intent callerIntent;
        // The RETURN_CLASS extra must be present, because each comparison below is called on it
        // directly.
        String callerClassName = getIntent().getStringExtra("RETURN_CLASS");

        if(callerClassName.equalsIgnoreCase("GameActivity")){
            callerIntent = new Intent(LeaderBoardActivity.this,GameActivity.class);
            fillIntentWithExtras(callerIntent,callerClassName);
        }
        else if(callerClassName.equalsIgnoreCase("AdventureHomeActivity")){
            callerIntent = new Intent(LeaderBoardActivity.this,AdventureHomeActivity.class);
            fillIntentWithExtras(callerIntent,callerClassName);
        }
        else if(callerClassName.equalsIgnoreCase("SubjectsActivity")){
            callerIntent = new Intent(LeaderBoardActivity.this,SubjectsActivity.class);
            fillIntentWithExtras(callerIntent,callerClassName);
        }
        else if(callerClassName.equalsIgnoreCase("AdventureStageActivity")){
            callerIntent = new Intent(LeaderBoardActivity.this,AdventureStageActivity.class);
            fillIntentWithExtras(callerIntent,callerClassName);
        }
        else if(callerClassName.equalsIgnoreCase("CongratulationsActivity")){
            // CongratulationsActivity gets only the VISITED flag and none of the extras from
            // fillIntentWithExtras.
            callerIntent = new Intent(LeaderBoardActivity.this,CongratulationsActivity.class);
            callerIntent.putExtra("VISITED", true);
        }
        else{
            // Any name not matched above falls back to ProfilesActivity with no extra state.
            callerIntent = new Intent(LeaderBoardActivity.this,ProfilesActivity.class);
        }

        // Every target, including the fallback, receives fragment=true.
        callerIntent.putExtra("fragment",true);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so the relaunched caller
        // becomes its only activity; finish then closes this screen.
        callerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        callerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(callerIntent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }


    /**
     * Only the GameActivity and TopicsActivity names add extras; the AdventureHome and Subjects
     * branches add nothing. Exceptions are swallowed, so navigation still happens with whatever
     * extras were added before the failure.
     */
    public void fillIntentWithExtras(Intent callerIntent,String callerClassName){
        try{

            if(callerClassName.equalsIgnoreCase("GameActivity")){
                fillIntentWithExtras(callerIntent);
            }
            else if(callerClassName.equalsIgnoreCase("AdventureHomeActivity")){

            }
            else if(callerClassName.equalsIgnoreCase("SubjectsActivity")){

            }
            else if(callerClassName.equalsIgnoreCase("TopicsActivity")){
                String subject = Statistics.getSubject();
                callerIntent.putExtra("subject",subject);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void fillIntentWithExtras(Intent callerIntent){

        // Loads the saved Game row by the current game id from Statistics; a non-numeric id, or a
        // missing row whose fields are read below, throws into the caller's catch.
        Game currentGamePlay = Game.findById(Game.class,Long.parseLong(Statistics.getCurrentGameId()));

        // currenttopic is stored as a string but is sent as a long under "subtopic".
        long subtopicId = Long.parseLong(currentGamePlay.currenttopic);
        callerIntent.putExtra("subtopic",subtopicId);
        callerIntent.putExtra("levelIndex", currentGamePlay.currentlevel);
        callerIntent.putExtra("questionIndex", currentGamePlay.lastquestionindex);
        callerIntent.putExtra("score", currentGamePlay.currentscore);
        callerIntent.putExtra("rewardsIndex", currentGamePlay.rewardsIndex);
        callerIntent.putExtra("newGameActivity", true);


        Utils.log("lastquestionindex :"+currentGamePlay.lastquestionindex);

        // The keys below are added only when they carry a value (positive index or score, true
        // flag, non-empty list), so the receiving activity must cope with their absence.
        if(currentGamePlay.sessionquestionindex > 0){
            callerIntent.putExtra("lastQuestionIndex",currentGamePlay.sessionquestionindex);
            Utils.log("sessionquestionindex :"+currentGamePlay.sessionquestionindex);
        }

        if(currentGamePlay.currentscore > 0 ){
            callerIntent.putExtra("lastscore",currentGamePlay.currentscore);
            Utils.log("currentscore :"+currentGamePlay.currentscore );

        }

        if(currentGamePlay.failedquestionsession ){
            callerIntent.putExtra("failedquestionsession",currentGamePlay.failedquestionsession);
            Utils.log("failedquestionsession :"+currentGamePlay.failedquestionsession );
        }

        if(currentGamePlay.currentfailedquestions != null &&
                !currentGamePlay.currentfailedquestions.isEmpty()){

            ArrayList<String> failedQuestionsIndices = new ArrayList<>();
            // For example, "3, 7 ,12" splits into "3", "7" and "12"; the regex drops spaces around
            // commas and replace removes any inside a piece. A single value with no comma is added
            // as stored, without trimming.
            if(currentGamePlay.currentfailedquestions.contains(",")){
                String[] failedQuestions = currentGamePlay.currentfailedquestions.split("\\s*,\\s*");
                for(String question : failedQuestions ){
                    failedQuestionsIndices.add(question.replace(" ",""));
                }
            }
            else{
                failedQuestionsIndices.add(currentGamePlay.currentfailedquestions);
            }


            callerIntent.putStringArrayListExtra("failedQuestionIndices",
                    new ArrayList<String>(failedQuestionsIndices));
        }
    }
}
