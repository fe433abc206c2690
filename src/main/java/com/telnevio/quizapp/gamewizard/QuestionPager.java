/*
 * Shows one quiz question with up to four lettered answer buttons and reports the player's pick to
 * the hosting GameActivity. onCreateView inflates the layout and loads the question's answer
 * options from the database. It stores each option's correctness as its button's tag. Each click
 * handler reads those tags to tell a right pick from a wrong one and to find the correct button. A
 * correct pick blocks the buttons for good, a wrong one blocks them for four seconds, and
 * questionCount is then called on the activity.
 */
package com.telnevio.quizapp.gamewizard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.telnevio.quizapp.R;
import com.telnevio.quizapp.Utils;
import com.telnevio.quizapp.model.AnswerOptions;
import com.telnevio.quizapp.model.Questions;

import java.util.List;

public class QuestionPager extends Fragment {

    /**
     * Question shown by this page; the click handlers read it for logging and for the id passed to
     * confirmWrongAnswer.
     */
    public Questions question;
    View view;
    private TextView questiontext;
    private Context context;
    private Button option1, option2, option3, option4;
    private GameActivity gameActivity;

    /**
     * The framework uses this empty constructor when it recreates the fragment; on that path
     * question and context stay null, so a question must be set through setQuestion before
     * onCreateView runs.
     */
    public QuestionPager() {
    }

    /**
     * Lint's ValidFragment check is silenced because this constructor takes arguments; the values
     * go only into fields, not into an arguments Bundle.
     */
    @SuppressLint("ValidFragment")
    public QuestionPager(Context context, Questions question) {
        this.context = context;
        this.question = question;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.questions_layout, container, false);

        option1 = (Button) view.findViewById(R.id.option1);
        option2 = (Button) view.findViewById(R.id.option2);
        option3 = (Button) view.findViewById(R.id.option3);
        option4 = (Button) view.findViewById(R.id.option4);

        // Give all option buttons the width of the widest one
        if (option1.getWidth() > option2.getWidth() && option1.getWidth() > option3.getWidth() && option1.getWidth() > option4.getWidth()) {
            option2.setWidth(option1.getWidth());
            option3.setWidth(option1.getWidth());
            option4.setWidth(option1.getWidth());
        } else if (option2.getWidth() > option1.getWidth() && option2.getWidth() > option3.getWidth() && option2.getWidth() > option4.getWidth()) {
            option1.setWidth(option2.getWidth());
            option3.setWidth(option2.getWidth());
            option4.setWidth(option2.getWidth());
        } else if (option3.getWidth() > option1.getWidth() && option3.getWidth() > option2.getWidth() && option3.getWidth() > option4.getWidth()) {
            option1.setWidth(option3.getWidth());
            option2.setWidth(option3.getWidth());
            option4.setWidth(option3.getWidth());
        } else if (option4.getWidth() > option1.getWidth() && option4.getWidth() > option2.getWidth() && option4.getWidth() > option3.getWidth()) {
            option1.setWidth(option4.getWidth());
            option2.setWidth(option4.getWidth());
            option3.setWidth(option4.getWidth());
        }

        questiontext = (TextView) view.findViewById(R.id.question);
        // The hosting activity must be a GameActivity, or this cast throws ClassCastException.
        gameActivity = (GameActivity) getActivity();

        questiontext.setText(question.getQuestion());

        if (question.isMultipleChoice()) {

            // Sugar ORM query for every AnswerOptions row whose question column equals this
            // question's id; with no ordering clause, the letters A to D follow the order the rows
            // come back in.
            List<AnswerOptions> answerOptions = Select.from(AnswerOptions.class).where(Condition.prop("question").eq(question.getId())).list();

            // Only the first four options are shown; each button's tag holds whether its option is
            // correct, and the click handlers below unbox that tag as a Boolean.
            if (answerOptions.size() >= 1) {
                option1.setVisibility(View.VISIBLE);
                option1.setText("A. " + answerOptions.get(0).getAnswer());
                option1.setTag(answerOptions.get(0).isCorrect());
            }
            if (answerOptions.size() >= 2) {
                option2.setVisibility(View.VISIBLE);
                option2.setText("B. " + answerOptions.get(1).getAnswer());
                option2.setTag(answerOptions.get(1).isCorrect());
            }
            if (answerOptions.size() >= 3) {
                option3.setVisibility(View.VISIBLE);
                option3.setText("C. " + answerOptions.get(2).getAnswer());
                option3.setTag(answerOptions.get(2).isCorrect());
            }
            if (answerOptions.size() >= 4) {
                option4.setVisibility(View.VISIBLE);
                option4.setText("D. " + answerOptions.get(3).getAnswer());
                option4.setTag(answerOptions.get(3).isCorrect());
            }
        }

        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.log("Question Index " + question.getServerqid());
                Utils.log("Question " + question.getQuestion());

                // The tapped button is checked first; if it is wrong, the other buttons are
                // scanned in A, B, C, D order for the correct one. For example, tapping A when C
                // is correct calls confirmWrongAnswer(option3, option1, id), with the correct
                // button first and the tapped one second.
                if((Boolean) option1.getTag()){
                    disableButtons();
                    gameActivity.confirmCorrectAnswer(option1);
                }
                else if((Boolean) option2.getTag()){
                    reEnableButtonsAfter();
                    gameActivity.confirmWrongAnswer(option2,option1,question.getId());
                }
                else if((Boolean) option3.getTag()){
                    reEnableButtonsAfter();
                    gameActivity.confirmWrongAnswer(option3,option1,question.getId());
                }
                else if((Boolean) option4.getTag()){
                    reEnableButtonsAfter();
                    gameActivity.confirmWrongAnswer(option4,option1,question.getId());
                }
                // Runs after every tap, whether the answer was right or wrong.
                gameActivity.questionCount();
            }
        });

        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.log("Question Index " + question.getServerqid());
                Utils.log("Question " + question.getQuestion());

                // Same pattern as option A: the tapped button first, then the others in A, C, D
                // order, with the correct button passed first to confirmWrongAnswer.
                if((Boolean) option2.getTag()){
                    disableButtons();
                    gameActivity.confirmCorrectAnswer(option2);
                }
                else if((Boolean) option1.getTag()){
                    reEnableButtonsAfter();
                    gameActivity.confirmWrongAnswer(option1,option2,question.getId());
                }
                else if((Boolean) option3.getTag()){
                    reEnableButtonsAfter();
                    gameActivity.confirmWrongAnswer(option3,option2,question.getId());
                }
                else if((Boolean) option4.getTag()){
                    reEnableButtonsAfter();
                    gameActivity.confirmWrongAnswer(option4,option2,question.getId());
                }
                gameActivity.questionCount();
            }
        });

        option3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.log("Question Index " + question.getServerqid());
                Utils.log("Question " + question.getQuestion());

                // Tapped button C first, then A, B and D, so the first correct one found is the
                // button reported as right.
                if((Boolean) option3.getTag()){
                    disableButtons();
                    gameActivity.confirmCorrectAnswer(option3);
                }
                else if((Boolean) option1.getTag()){
                    reEnableButtonsAfter();
                    gameActivity.confirmWrongAnswer(option1,option3,question.getId());
                }
                else if((Boolean) option2.getTag()){
                    reEnableButtonsAfter();
                    gameActivity.confirmWrongAnswer(option2,option3,question.getId());
                }
                else if((Boolean) option4.getTag()){
                    reEnableButtonsAfter();
                    gameActivity.confirmWrongAnswer(option4,option3,question.getId());
                }
                gameActivity.questionCount();
            }
        });

        option4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.log("Question Index " + question.getServerqid());
                Utils.log("Question " + question.getQuestion());

                // Tapped button D first, then A, B and C in turn.
                if((Boolean) option4.getTag()){
                    disableButtons();
                    gameActivity.confirmCorrectAnswer(option4);
                }
                else if((Boolean) option1.getTag()){
                    reEnableButtonsAfter();
                    gameActivity.confirmWrongAnswer(option1,option4,question.getId());
                }
                else if((Boolean) option2.getTag()){
                    reEnableButtonsAfter();
                    gameActivity.confirmWrongAnswer(option2,option4,question.getId());
                }
                else if((Boolean) option3.getTag()){
                    reEnableButtonsAfter();
                    gameActivity.confirmWrongAnswer(option3,option4,question.getId());
                }
                gameActivity.questionCount();
            }
        });

        return view;
    }

    public Questions getQuestion() {
        return question;
    }

    public void setQuestion(Questions question) {
        this.question = question;
    }

    /**
     * Returns the button's top-left corner in screen pixels as a two-element array {x, y}, filled
     * by View.getLocationOnScreen.
     */
    public int[] getButtonAbsolutePosition(Button b) {

        int[] location = new int[2];
        b.getLocationOnScreen(location);

        return location;
    }

    // Blocks the option buttons and makes them clickable again after four seconds
    public void reEnableButtonsAfter(){
        option1.setClickable(false);
        option2.setClickable(false);
        option3.setClickable(false);
        option4.setClickable(false);

        // The Handler binds to the looper of the calling thread, which is the UI thread for click
        // callbacks, so the Runnable may touch the buttons; the delay is 4000 milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                option1.setClickable(true);
                option2.setClickable(true);
                option3.setClickable(true);
                option4.setClickable(true);
            }
        }, 4000);
    }

    /**
     * Blocks all four buttons with no timer to undo it; the click handlers call it after a correct
     * answer.
     */
    public void disableButtons(){
        option1.setClickable(false);
        option2.setClickable(false);
        option3.setClickable(false);
        option4.setClickable(false);
    }
}
