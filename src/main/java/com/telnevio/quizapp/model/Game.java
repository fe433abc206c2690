/*
 * Sugar ORM record of one player's game progress, with topic, subject, question position, level,
 * scores and flags kept in public persisted fields.
 */
package com.telnevio.quizapp.model;

import com.orm.SugarRecord;

public class Game extends SugarRecord{

    public String useraccount;
    public String currenttopic;
    public String currentsubject;
    /**
     * This field starts as an empty string, so a fresh Game saves "" here while the other String
     * fields stay null until they are set.
     */
    public String currentQuestionSet="";
    public String currentfailedquestions;
    public String adventure;
    public int numberofquestions;
    public int averagescore;
    public int lastquestionindex;
    public int currentlevel;
    public String gamestatus;
    public int rewardsIndex;
    public boolean failedquestionsession;
    public boolean startedNewAdventure;
    public double currentscore;
    public int sessionquestionindex;
    public boolean loadSpritesAfter16Levels;
    public boolean skipSubtopicDialogueLoad;
    public int currentNumberOfAdventures;


    public Game(){

    }

    /**
     * Sets only ten fields. The score, the adventure and question-set fields, the adventure flags
     * and the counters keep their Java defaults of null, 0 or false.
     */
    public Game(String useraccount, String currenttopic, String currentsubject, int numberofquestions, int averagescore, int lastquestionindex,
                int currentlevel, String gamestatus, int rewardsIndex, boolean failedquestionsession) {
        this.useraccount = useraccount;
        this.currenttopic = currenttopic;
        this.currentsubject = currentsubject;
        this.numberofquestions = numberofquestions;
        this.averagescore = averagescore;
        this.lastquestionindex = lastquestionindex;
        this.currentlevel = currentlevel;
        this.gamestatus = gamestatus;
        this.rewardsIndex = rewardsIndex;
        this.failedquestionsession = failedquestionsession;
    }
}
