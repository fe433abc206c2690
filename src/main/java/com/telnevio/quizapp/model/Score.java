package com.telnevio.quizapp.model;

/**
 * One leaderboard row. Not stored.
 */
public class Score {
    public String username;
    public int score;

    public Score() {

    }
}
