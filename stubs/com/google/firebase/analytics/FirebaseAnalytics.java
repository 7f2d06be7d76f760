/*
 * Stand-in for Firebase Analytics, which no registry reachable here serves. It sends nothing
 * anywhere: each event is written to the log under the tag "FirebaseAnalytics", with its
 * parameters, so a run shows what was tracked.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static FirebaseAnalytics getInstance(Context context) {

        if (instance == null) {

            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {

        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
