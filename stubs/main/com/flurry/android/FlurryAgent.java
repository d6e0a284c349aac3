/*
 * Stand-in for Flurry analytics (com.flurry.android.FlurryAgent), which no registry serves: only the
 * members the app calls. Nothing leaves the device; events and sessions are recorded here.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FlurryAgent {
    /** The events logged, oldest first. */
    public static final List<String> events = new ArrayList<String>();
    /** The number of sessions started and not yet ended. */
    public static int openSessions = 0;
    public static String versionName;
    private static boolean sCaptureUncaughtExceptions;
    private static boolean sLogEvents;
    private static boolean sUseHttps;

    public static void setVersionName(String name) {
        versionName = name;
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        sCaptureUncaughtExceptions = capture;
    }

    public static void setLogEvents(boolean logEvents) {
        sLogEvents = logEvents;
    }

    public static void setUseHttps(boolean useHttps) {
        sUseHttps = useHttps;
    }

    public static synchronized void logEvent(String eventId) {
        events.add(eventId);
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        openSessions--;
    }
}
