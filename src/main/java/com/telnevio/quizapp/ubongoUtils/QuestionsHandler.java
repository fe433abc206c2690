/*
 * Background IntentService exposed as a lazily created single instance through getHandler. It
 * holds an AQuery helper, lists of questions by difficulty, and subject, topic and subtopic ids,
 * though incoming intents get no handling.
 */
package com.telnevio.quizapp.ubongoUtils;

import android.app.IntentService;
import android.content.Intent;

import com.androidquery.AQuery;
import com.telnevio.quizapp.model.Questions;

import java.util.List;

public class QuestionsHandler extends IntentService{
    private static QuestionsHandler handler;
    private AQuery aq;

    private List<Questions> easyQuestions, mediumQuestions, hardQuestions;

    private String subjectId, topicId, subtopicId;




    /**
     * Private, so instances come only from getHandler.
     */
    private QuestionsHandler(){
        super("Handler");
        if(aq == null){
            aq = new AQuery(this);
        }

    }

    /**
     * Creates the instance on first call, then returns that same one.
     */
    public static QuestionsHandler getHandler(){
        if (handler == null) {
            handler = new QuestionsHandler();
            return handler;
        }
        else{
            return handler;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

}
