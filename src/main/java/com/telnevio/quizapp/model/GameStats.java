/*
 * Sugar ORM record of per-level statistics for a game, subject and topic, with scores, accuracy
 * and wrong question indices kept as strings.
 */
package com.telnevio.quizapp.model;

import com.orm.SugarRecord;

public class GameStats extends SugarRecord {

    public String gameid;
    public String subjectid;
    public String topicid;
    public String levelscores;
    public String levelaccuracy;
    public String wrongQuestionIndeces;
    public String levelDifficulty;
    public String adventure;


    public String level;

    /**
     * Sugar ORM uses this empty constructor when it loads a row.
     */
    public GameStats(){

    }

    /**
     * Leaves level, levelDifficulty and adventure null until they are assigned.
     */
    public GameStats(String gameid, String subjectid, String topicid, String levelscores, String levelaccuracy, String wrongQuestionIndeces) {
        this.gameid = gameid;
        this.subjectid = subjectid;
        this.topicid = topicid;
        this.levelscores = levelscores;
        this.levelaccuracy = levelaccuracy;
        this.wrongQuestionIndeces = wrongQuestionIndeces;
    }
}
