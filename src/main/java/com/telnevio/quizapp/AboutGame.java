/*
 * Shows the game instructions in English or Swahili and, on cancel or back, sends the user to the
 * screen named by the RETURN_CLASS string extra. returnToCallerActivity maps that name to an
 * activity class. When the name is GameActivity, the extras are rebuilt from the saved Game row
 * whose id Statistics holds, so that screen receives the stored level, question, score and failed
 * questions. Every return clears the task, fades in the target and finishes this activity.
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

public class AboutGame extends AppCompatActivity {

    private TextView heading;
    private TextView text1;
    private TextView text2;
    private TextView text3;
    private TextView text4;
    private TextView text5;
    private TextView goodLuckText;

    private LinearLayout langLayoutEnglish;
    private LinearLayout langLayoutSwahili;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_game);

        Typeface oogieTypeface = Typeface.createFromAsset(getAssets(), "fonts/OogieBoogie.ttf");
        Typeface gothamTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");

        heading = (TextView) findViewById(R.id.heading);

        langLayoutEnglish = (LinearLayout) findViewById(R.id.englishtext);
        langLayoutSwahili = (LinearLayout) findViewById(R.id.swahilitext);

        // Any language value other than ENG falls through to the Swahili views. Both branches
        // assign text1 to text5 and goodLuckText, so the font calls below always have views from
        // the visible layout.
        if(Statistics.getLanguage().equalsIgnoreCase("ENG")){

            text1 = (TextView) findViewById(R.id.gotham1);
            text2 = (TextView) findViewById(R.id.gotham2);
            text3 = (TextView) findViewById(R.id.gotham3);
            text4 = (TextView) findViewById(R.id.gotham4);
            text5 = (TextView) findViewById(R.id.gotham5);

            goodLuckText = (TextView) findViewById(R.id.goodluck);

            langLayoutEnglish.setVisibility(View.VISIBLE);
            langLayoutSwahili.setVisibility(View.GONE);
        }else {
            text1 = (TextView) findViewById(R.id.gothamSwahili1);
            text2 = (TextView) findViewById(R.id.gothamSwahili2);
            text3 = (TextView) findViewById(R.id.gothamSwahili3);
            text4 = (TextView) findViewById(R.id.gothamSwahili4);
            text5 = (TextView) findViewById(R.id.gothamSwahili5);

            goodLuckText = (TextView) findViewById(R.id.goodluckSwahili);

            langLayoutEnglish.setVisibility(View.GONE);
            langLayoutSwahili.setVisibility(View.VISIBLE);
        }

        heading.setTypeface(oogieTypeface);
        text1.setTypeface(gothamTypeface);
        text2.setTypeface(gothamTypeface);
        text3.setTypeface(gothamTypeface);
        text4.setTypeface(gothamTypeface);
        text5.setTypeface(gothamTypeface);
        goodLuckText.setTypeface(oogieTypeface);

    }

    public void onClickCancel(View view){
        // Disabling the button blocks a second tap from starting the return navigation twice.
        view.setClickable(false);
        AboutGame.this.returnToCallerActivity();
    }

    @Override
    public void onBackPressed(){
        AboutGame.this.returnToCallerActivity();
    }

    /**
     * Matching ignores case. Any name not listed, TopicsActivity included, goes to
     * ProfilesActivity. Only CongratulationsActivity gets the VISITED flag instead of the extras
     * built by fillIntentWithExtras.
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

        // NEW_TASK with CLEAR_TASK removes every activity in the current task, so the target
        // starts as the new root. The fragment extra is added on every path.
        intent.putExtra("fragment", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();

    }

    /**
     * Only GameActivity and TopicsActivity add extras; other names leave the intent unchanged. An
     * exception while reading the saved game, such as an unparsable stored id, is printed. The
     * caller still starts the intent with whatever extras were set before the failure.
     */
    public void fillIntentWithExtras(Intent intent, String callingActivityName) {

        try{

            if(callingActivityName.equalsIgnoreCase("GameActivity")){
                fillIntentWithExtras(intent);
            }else if(callingActivityName.equalsIgnoreCase("TopicsActivity")){
                intent.putExtra("subject", Statistics.getSubject());
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void fillIntentWithExtras(Intent intent) {

        // The current game id is kept in Statistics as a string, so it is parsed to a long before
        // the lookup. The game's topic is likewise parsed to a long for the subtopic extra.
        Game previousGame = Game.findById(Game.class, Long.parseLong(Statistics.getCurrentGameId()));

        intent.putExtra("subtopic", Long.parseLong(previousGame.currenttopic));
        intent.putExtra("levelIndex", previousGame.currentlevel);
        intent.putExtra("questionIndex", previousGame.lastquestionindex);
        intent.putExtra("score", previousGame.currentscore);
        intent.putExtra("rewardsIndex", previousGame.rewardsIndex);
        intent.putExtra("newGameActivity", true);
        Utils.log("lastquestionindex :" + previousGame.lastquestionindex);
        // These optional extras are added only for positive or true values, so zero scores, a zero
        // session index or a false flag are left out of the intent rather than sent.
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
        // Splits the stored comma list into separate index strings. For example, "3 , 5,7" splits
        // on commas and their surrounding spaces into "3", "5" and "7", and any spaces left inside
        // an item are removed. A value with no comma is sent unchanged as a one-item list.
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
