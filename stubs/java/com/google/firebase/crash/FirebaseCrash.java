// Stand-in for Firebase Crash Reporting (com.google.firebase.crash.FirebaseCrash), which no
// registry here serves. Reports are only written to the log; nothing is sent anywhere.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "report", throwable);
    }
}
