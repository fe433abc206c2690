/*
 * Sugar ORM record for a quiz question, holding its text, explanation, difficulty, subject and
 * subtopic ids, language, server id, multiple-choice flag and adventure. Its list of answer
 * options is attached in memory only.
 */
package com.telnevio.quizapp.model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

public class Questions extends SugarRecord {
    public String question;
    public String explanation;
    public String difficultylevel;
    /**
     * This is a boxed Long, so subject and subtopic may be null, and callers that unbox them can
     * get a NullPointerException.
     */
    public Long subject;
    public String language;
    public long serverqid;

    public Long subtopic;
    public boolean multipleChoice;

    /**
     * The field name is capitalized, and the setter below assigns it without "this" because its
     * parameter name differs in case.
     */
    public String Adventure;

    /**
     * Excluded from persistence, so a question loaded from the database has null options until
     * setAnswerOptions is called.
     */
    @Ignore
    private List<AnswerOptions> answerOptions;

    /**
     * Sugar ORM needs this constructor to create objects when reading rows.
     */
    public Questions(){

    }

    /**
     * Calls setId first to fix the row id. Language and serverqid are left unset, with serverqid
     * at 0, and answerOptions stays null.
     */
    public Questions(Long id, String question, String explanation, String difficultylevel, Long subject, Long subtopic, boolean multipleChoice, String Adventure) {

        setId(id);
        this.question = question;
        this.explanation = explanation;
        this.difficultylevel = difficultylevel;
        this.subject = subject;
        this.subtopic = subtopic;
        this.multipleChoice = multipleChoice;
        this.Adventure = Adventure;

    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getDifficultylevel() {
        return difficultylevel;
    }

    public void setDifficultylevel(String difficultylevel) {
        this.difficultylevel = difficultylevel;
    }

    public Long getSubject() {
        return subject;
    }

    public void setSubject(Long subject) {
        this.subject = subject;
    }

    public Long getSubtopic() {
        return subtopic;
    }

    public void setSubtopic(Long subtopic) {
        this.subtopic = subtopic;
    }

    public boolean isMultipleChoice() {
        return multipleChoice;
    }

    public void setMultipleChoice(boolean multipleChoice) {
        this.multipleChoice = multipleChoice;
    }

    public String getAdventure() {
        return Adventure;
    }

    public void setAdventure(String adventure) {
        Adventure = adventure;
    }

    public List<AnswerOptions> getAnswerOptions() {
        return answerOptions;
    }

    public void setAnswerOptions(List<AnswerOptions> answerOptions) {
        this.answerOptions = answerOptions;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setServerqid(long serverqid) {
        this.serverqid = serverqid;
    }

    public long getServerqid() {
        return serverqid;
    }
}
