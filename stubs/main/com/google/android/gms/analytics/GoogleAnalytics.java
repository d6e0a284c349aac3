/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves: only
 * the members the app calls. Nothing leaves the device; each tracker records the hits it is sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    /** Every tracker made, in order; a tracker holds the hits sent through it. */
    public final List<Tracker> trackers = new ArrayList<Tracker>();
    private final Logger mLogger = new Logger();
    private boolean mDryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker(configResId);
        trackers.add(tracker);
        return tracker;
    }
}
