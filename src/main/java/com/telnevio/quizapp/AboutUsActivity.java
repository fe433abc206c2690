/*
 * Shows the about-us text in English or Swahili and, on cancel or back, returns to the screen
 * named by the RETURN_CLASS extra. When that screen is GameActivity, it rebuilds the resume extras
 * from the saved Game. The language choice toggles two prebuilt layouts. Navigation clears the
 * task, starts the target with a fade and finishes this activity.
 */
package com.telnevio.quizapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevio.quizapp.gamewizard.AdventureStageActivity;
import com.telnevio.quizapp.gamewizard.GameActivity;
import com.telnevio.quizapp.model.Game;

import java.util.ArrayList;
import java.util.List;

public class AboutUsActivity extends AppCompatActivity{

    TextView headerText;
    private LinearLayout englishLayout;
    private LinearLayout swahiliLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        Typeface oogieTypeface = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");

        headerText =(TextView)findViewById(R.id.headingtext);

        headerText.setTypeface(oogieTypeface);

        englishLayout = (LinearLayout)findViewById(R.id.englishtext);
        swahiliLayout = (LinearLayout)findViewById(R.id.swahilitext);

        // The two checks are independent. For ENG or SWA, one layout is shown and the other hidden
        // but still keeps its space (INVISIBLE, not GONE). Any other value leaves both layouts as
        // the XML declares them.
        if(Statistics.getLanguage().equalsIgnoreCase("ENG")){
            swahiliLayout.setVisibility(View.INVISIBLE);
            englishLayout.setVisibility(View.VISIBLE);
        }
        if(Statistics.getLanguage().equalsIgnoreCase("SWA")){
            swahiliLayout.setVisibility(View.VISIBLE);
            englishLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void onCancel(View view){
        returnToCallerActivity();
    }

    @Override
    public void onBackPressed(){
        returnToCallerActivity();
    }

    /**
     * Case-insensitive match on the caller name. Unlisted names fall back to ProfilesActivity, and
     * CongratulationsActivity gets the VISITED flag instead of resume extras.
     */
    private void returnToCallerActivity(){
        String callingActivityName = this.getIntent().getStringExtra("RETURN_CLASS");
        Intent intent = null;

        if(callingActivityName.equalsIgnoreCase("GameActivity")){
            intent =  new Intent(this, GameActivity.class);
            fillIntentWithExtras(intent, callingActivityName);
        }else if(callingActivityName.equalsIgnoreCase("AdventureHomeActivity")){
            intent =  new Intent(this, AdventureHomeActivity.class);
            fillIntentWithExtras(intent, callingActivityName);
        }else if(callingActivityName.equalsIgnoreCase("SubjectsActivity")){
            intent =  new Intent(this, SubjectsActivity.class);
            fillIntentWithExtras(intent, callingActivityName);
        }else if(callingActivityName.equalsIgnoreCase("AdventureStageActivity")){
            intent =  new Intent(this, AdventureStageActivity.class);
            fillIntentWithExtras(intent, callingActivityName);
        }
        else if(callingActivityName.equalsIgnoreCase("CongratulationsActivity")){
            intent =  new Intent(this, CongratulationsActivity.class);
            intent.putExtra("VISITED", true);

        }else{
            intent =  new Intent(this, ProfilesActivity.class);

        }

        // NEW_TASK with CLEAR_TASK empties the current task so the target becomes its root; every
        // path also carries fragment set to true.
        intent.putExtra("fragment", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();

    }

    /**
     * The AdventureHomeActivity and SubjectsActivity branches add nothing, so only GameActivity
     * and TopicsActivity change the intent. Exceptions from the game lookup are printed, and the
     * partly filled intent is still used.
     */
    public void fillIntentWithExtras(Intent intent, String callingActivityName) {

        try{

            if(callingActivityName.equalsIgnoreCase("GameActivity")){
                fillIntentWithExtras(intent);
            }else if(callingActivityName.equalsIgnoreCase("AdventureHomeActivity")){
            }else if(callingActivityName.equalsIgnoreCase("SubjectsActivity")){
            }else if(callingActivityName.equalsIgnoreCase("TopicsActivity")){
                intent.putExtra("subject", Statistics.getSubject());
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reloads the Game row whose id Statistics stores as a string. It copies that row's parsed
     * topic, level, question index, score and reward index into the intent, with newGameActivity
     * set to true.
     */
    private void fillIntentWithExtras(Intent intent) {

        Game previousGame = Game.findById(Game.class, Long.parseLong(Statistics.getCurrentGameId()));

        intent.putExtra("subtopic", Long.parseLong(previousGame.currenttopic));

        intent.putExtra("levelIndex", previousGame.currentlevel);
        intent.putExtra("questionIndex", previousGame.lastquestionindex);
        intent.putExtra("score", previousGame.currentscore);
        intent.putExtra("rewardsIndex", previousGame.rewardsIndex);

        intent.putExtra("newGameActivity", true);
        Utils.log("lastquestionindex :" + previousGame.lastquestionindex);
        // lastQuestionIndex, lastscore and failedquestionsession are sent only for positive or
        // true values, so a game with zeros and a false flag omits all three.
        if(previousGame.sessionquestionindex > 0) {
            intent.putExtra("lastQuestionIndex", previousGame.sessionquestionindex);
            Utils.log("sessionquestionindex :" + previousGame.sessionquestionindex);
        }

        if(previousGame.currentscore > 0) {
            intent.putExtra("lastscore", previousGame.currentscore);
            Utils.log("currentscore :" + previousGame.currentscore);
        }

        if(previousGame.failedquestionsession) {
            intent.putExtra("failedquestionsession", previousGame.failedquestionsession);
            Utils.log("failedquestionsession :" + previousGame.failedquestionsession);
        }
        // For example, "12, 4" becomes the list "12", "4". A single value such as "9", with no
        // comma, is sent as a one-item list without trimming.
        if(previousGame.currentfailedquestions != null && !previousGame.currentfailedquestions.isEmpty()){
            List<String> items = new ArrayList();
            if(previousGame.currentfailedquestions.contains(",")) {
                String[] indices = previousGame.currentfailedquestions.split("\\s*,\\s*");
                for(String str: indices){
                    str = str.replace(" ", "");
                    items.add(str);
                }
            }else{
                items.add(previousGame.currentfailedquestions);
            }
            intent.putStringArrayListExtra("failedQuestionIndices", new ArrayList<String>(items));
        }
    }

}
