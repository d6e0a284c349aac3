/*
 * Wraps Google Analytics and Flurry behind a lazily created singleton. init must run before
 * tracking, since both track methods send nothing while the Tracker is still null; every call
 * still writes a local log line. Page views go only to Google Analytics. Events go to Google
 * Analytics with category, action and label, and to Flurry with the action alone.
 */
package im.memori.hidely.extras;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import im.memori.hidely.R;
import im.memori.hidely.app.Log;
import im.memori.hidely.settings.HidelyProperties;

public class HidelyAnalyticsTracker {

    public static final String FLURRY_APP_ID = "YOUR_FLURRY_APP_ID";

    private Tracker mTracker;
    private static HidelyAnalyticsTracker mInstance;
    private boolean mOpenAnalytics = true;

    private HidelyAnalyticsTracker(){
    }

    public static HidelyAnalyticsTracker getInstance(){
        // Created on the first call and reused on every later one.
        if (mInstance == null){
            mInstance = new HidelyAnalyticsTracker();
        }
        return mInstance;
    }

    public void init(Application app){
        // Get the Analytics instance
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);

        // Turning dry run off means hits are actually dispatched rather than dropped.
        analytics.setDryRun(false);
        analytics.getLogger().setLogLevel(Logger.LogLevel.INFO);
        // Initialize the Tracker.
        mTracker = analytics.newTracker(R.xml.analytics);

        FlurryAgent.setVersionName(HidelyProperties.APPLICATION_VERSION_NAME);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setUseHttps(true);
    }

    public void trackPage(String name){
        Log.i("hdev", "track page: " + name);
        // Skips sending, but not the log line above, until init has created the Tracker.
        if (mTracker != null && mOpenAnalytics){
            mTracker.setScreenName(name);
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public void trackEvent(String cat, String action, String lable){
        Log.i("hdev", "trackEvent: cat: " + cat + " action: " + action + " lable: " + lable);
        if (mTracker != null && mOpenAnalytics){
            mTracker.send(new HitBuilders.EventBuilder().setCategory(cat).setAction(action).setLabel(lable).build());
            FlurryAgent.logEvent(action);
        }
    }

}
