package com.telnevio.quizapp.model;

/**
 * One leaderboard row. Not stored.
 */
public class Score {
    public String usename;
    public int score;

    public Score() {

    }
}
