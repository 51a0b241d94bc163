// Stand-in for Google Analytics, which is not served here: one instance per application, which
// hands out trackers and counts the activity starts and stops that it is told of; nothing is sent.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private int activitiesStarted;
    private int activitiesStopped;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
        activitiesStarted++;
    }

    public void reportActivityStop(Activity activity) {
        activitiesStopped++;
    }

    public int getActivitiesStarted() {
        return activitiesStarted;
    }

    public int getActivitiesStopped() {
        return activitiesStopped;
    }
}
