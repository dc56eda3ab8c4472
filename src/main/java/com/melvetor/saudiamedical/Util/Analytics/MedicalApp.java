package com.melvetor.saudiamedical.Util.Analytics;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the app's analytics: no analytics service is joined, each event and exception is
 * only written to the log.
 */
public class MedicalApp extends Application {

    private static final String TAG = "MedicalApp";
    /**
     * Set only in onCreate, so getInstance returns null before the application object is created.
     */
    private static MedicalApp instance;

    public static synchronized MedicalApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public void trackException(Exception e) {
        Log.e(TAG, "Exception", e);
    }
}
