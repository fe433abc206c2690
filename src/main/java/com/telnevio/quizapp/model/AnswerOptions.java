package com.telnevio.quizapp.model;

import com.orm.SugarRecord;

public class AnswerOptions extends SugarRecord {
    public boolean correct;
    public String answer;
    /**
     * Id of the Questions row this option belongs to. QuestionPager queries it by the name
     * "question".
     */
    public long question;

    /**
     * Sugar ORM needs this no-argument constructor to build loaded records.
     */
    public AnswerOptions() {

    }

    public AnswerOptions(boolean correct, String answer, long question) {
        this.correct = correct;
        this.answer = answer;
        this.question = question;
    }

    public boolean isCorrect() {
        return correct;
    }

    public String getAnswer() {
        return answer;
    }
}
