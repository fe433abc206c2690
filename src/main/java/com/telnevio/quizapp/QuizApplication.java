package com.telnevio.quizapp;

import android.content.ContextWrapper;

import com.google.firebase.FirebaseApp;
import com.orm.SugarApp;
import com.pixplicity.easyprefs.library.Prefs;

/**
 * Sets up what every screen relies on before it runs: Sugar (through SugarApp), Prefs for
 * Statistics, and FirebaseApp for the push token.
 */
public class QuizApplication extends SugarApp {

    @Override
    public void onCreate() {
        super.onCreate();
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        FirebaseApp.initializeApp(this);
    }
}
