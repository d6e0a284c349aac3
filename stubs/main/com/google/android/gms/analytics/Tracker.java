/*
 * Stand-in for Google Analytics' tracker (com.google.android.gms.analytics.Tracker): a hit sent is
 * recorded with the screen name set at that time, instead of being sent to a server.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final int configResId;
    /** The hits sent, oldest first. */
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String mScreenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        hits.add(hit);
    }
}
