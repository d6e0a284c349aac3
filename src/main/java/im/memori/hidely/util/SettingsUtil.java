/*
 * Stores app settings in SharedPreferences and drives the rate-this-app prompt. The first-run flag
 * and the passcode live in a private preferences file. The rating counter, the timer start and the
 * opt-out flag live in the default preferences. invalidFirstRun clears the first-run flag and also
 * starts the rating timer. isShowRatingDialog counts each call and decides whether to prompt,
 * resetAppOpenCount and neverShowRateDialog react to the user's choice, and goToRate opens the
 * store page.
 */
package im.memori.hidely.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import im.memori.hidely.R;

/**
 * 设置相关的工具类
 */
public class SettingsUtil {
    private static final String FIRST_RUN_KEY = "first_run";
    private static final String SETTINGS_PREF_NAME = "hidely_settings.xml";
    /**
     * 打开app的次数
     */
    private static final String PREF_KEY_GOOGLE_PLAY_RATING = "rate_google_play";
    /**
     * 评分对话框计时的起始时间
     */
    private static final String PREF_KEY_RATE_LAST_DATE = "rate_show_last_date";

    /**
     * 是否显示评论对话框
     */
    private static final String PREF_KEY_NEVER_SHOW_RATE = "rete_never_show";
    //两天后显示对话框
    private static final long MIN_RATE_SHOW_DELAY_MS = 48 * 60 * 60 * 1000; // ms
    /**
     * Number of counted calls to isShowRatingDialog, including the current one, needed before the
     * prompt can show.
     */
    private static final int RATE_APP_USE_COUNT = 5;
    private static final String PASSCODE_KEY = "passcode";

    /**
     * Defaults to true when the key has never been written, so a fresh install reports a first
     * run.
     */
    public static boolean getIsFirstRun(Context context) {
        return getSharedPreferences(context).getBoolean(FIRST_RUN_KEY, true);
    }

    /**
     * The timer start goes into the default preferences, not the private file that holds the flag,
     * because that is where isShowRatingDialog reads it.
     */
    public static void invalidFirstRun(Context context) {
        setSharedPreferencesValue(context, FIRST_RUN_KEY, false);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_KEY_RATE_LAST_DATE, System.currentTimeMillis()).commit();
    }

    public static void setPasscode(Context context, String passcode) {
        setSharedPreferencesValue(context, PASSCODE_KEY, passcode);
    }

    /**
     * All three overloads commit, which writes synchronously, so the value is persisted before the
     * caller continues.
     */
    private static void setSharedPreferencesValue(Context context, String key, boolean value) {
        SharedPreferences.Editor settingsEditor = getSharedPreferences(context).edit();
        settingsEditor.putBoolean(key, value);
        settingsEditor.commit();
    }

    private static void setSharedPreferencesValue(Context context, String key, String value) {
        SharedPreferences.Editor settingsEditor = getSharedPreferences(context).edit();
        settingsEditor.putString(key, value);
        settingsEditor.commit();
    }

    private static void setSharedPreferencesValue(Context context, String key, long value) {
        SharedPreferences.Editor settingsEditor = getSharedPreferences(context).edit();
        settingsEditor.putLong(key, value);
        settingsEditor.commit();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Increments and commits the open count on every call. It then returns true only if at least
     * 48 hours have passed since the stored timer start, the user has not opted out, and the new
     * count is at least 5. With no stored start, lastTime equals now and the delay check fails. A
     * stored count of 4 with a start 50 hours ago gives a count of 5 and true.
     */
    public static boolean isShowRatingDialog(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int appOpenCount = sharedPreferences.getInt(PREF_KEY_GOOGLE_PLAY_RATING, 0);
        long currentTime = System.currentTimeMillis();
        long lastTime = sharedPreferences.getLong(PREF_KEY_RATE_LAST_DATE, currentTime);
        boolean isNeverShow = sharedPreferences.getBoolean(PREF_KEY_NEVER_SHOW_RATE, false);

        SharedPreferences.Editor edit = sharedPreferences.edit();
        // always increase the app count
        edit.putInt(PREF_KEY_GOOGLE_PLAY_RATING, ++appOpenCount).commit();

        boolean isShow = true;
        if ((currentTime - lastTime < MIN_RATE_SHOW_DELAY_MS) || isNeverShow || appOpenCount < RATE_APP_USE_COUNT) {
            isShow = false;
        }

        return isShow;
    }

    /**
     * Restarts both the count and the 48-hour timer, so the next prompt needs five more calls and
     * two more days.
     */
    public static void resetAppOpenCount(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPreferences.edit()
                .putInt(PREF_KEY_GOOGLE_PLAY_RATING, 0)
                .putLong(PREF_KEY_RATE_LAST_DATE, System.currentTimeMillis())
                .commit();
    }

    /**
     * Sets a flag that makes isShowRatingDialog return false from then on; nothing in this class
     * clears it.
     */
    public static void neverShowRateDialog(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(PREF_KEY_NEVER_SHOW_RATE, true).commit();
    }

    public static void goToRate(Context context) {
        String appPackageName = context.getPackageName();
        Uri marketUri = Uri.parse("market://details?id=" + appPackageName);
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);

        // NEW_TASK lets the activity start from a non-Activity context such as the application
        // context.
        myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.not_find_market), Toast.LENGTH_SHORT).show();
        }
    }

}
