/*
 * Persists three string values (two question counters and a phone number) in one private
 * SharedPreferences file. Each setter writes through a shared editor and commits at once, and each
 * getter reads straight from the file. Counters read back as "" when unset, while the phone number
 * reads back as null.
 */
package com.telnevio.quizapp.ubongoUtils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Shared Preferences
    SharedPreferences pref;
    Context _context;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Shared pref file name
    private static final String PREF_NAME = "userPrefsUbongoApp";

    private static final String KEY_NUMBER_OF_QUESTIONS = "number_of_questions_played";
    private static final String KEY_PLAYED_SESSIONS_QUESTIONS ="number_of_questions_played_sessions";
    private static final String KEY_USER_PHONE_NUMBER = "user_phone_number";

    /**
     * Opens the file and creates one editor that every setter reuses.
     */
    public PrefManager(Context context){
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setNumberOfQuestions(String number){
        editor.putString(KEY_NUMBER_OF_QUESTIONS, number);
        // commit() writes synchronously on the calling thread before returning.
        editor.commit();
    }

    public String getNumberOfQuestions(){
        // Callers parsing this as a number must handle the empty default.
        return pref.getString(KEY_NUMBER_OF_QUESTIONS, "");
    }

    public void setPlayedSessionsQuestions(String number){
        editor.putString(KEY_PLAYED_SESSIONS_QUESTIONS, number);
        editor.commit();
    }

    public String getPlayedSessionsQuestions(){
        return  pref.getString(KEY_PLAYED_SESSIONS_QUESTIONS , "");
    }

    public void setUserPhoneNumber(String phone){
        editor.putString(KEY_USER_PHONE_NUMBER, phone);
        editor.commit();
    }

    public String getUserPhoneNumber(){
        // Unlike the counters, an unsaved phone number yields null.
        return pref.getString(KEY_USER_PHONE_NUMBER, null);
    }

}
