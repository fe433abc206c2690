package com.telnevio.quizapp;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Logging, and the defaults that Statistics returns when nothing is stored under a key.
 */
public class Utils {

    private static final String TAG = "QuizApp";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Default for name, language, subject and subtopic. EditProfileActivity compares against it
     * to tell an unset subject or topic.
     */
    public static String getName() {
        return "name";
    }

    /**
     * Default profile id. Callers parse it with Long.parseLong, so it must be numeric.
     */
    public static String getProfile() {
        return "0";
    }

    /**
     * Default age. Callers parse it with Integer.parseInt, so it must be numeric.
     */
    public static String getAge() {
        return "0";
    }

    public static String getPhonenumber() {
        return "";
    }

    /**
     * Default for parent code, world, gender and game id. ProfilesActivity treats a parent code
     * equal to "email" as "no code yet", and EditProfileActivity a game id equal to it as "no game".
     */
    public static String getEmail() {
        return "email";
    }

    public static Set<String> getQuestionSet() {
        return new HashSet<>();
    }
}
