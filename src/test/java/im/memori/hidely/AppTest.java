/*
 * Robolectric tests of app-level behaviour: the rating prompt, the intro pager reached on a first
 * launch, the analytics wrapper's init gate, and the vault folder plus the fake picture file. Each
 * test drives real activities through Robolectric controllers and inspects shadows of the
 * application, main looper, dialogs and toasts. TestSupport.firstRun sets up a passcode first
 * wherever a test needs a configured app.
 */
package im.memori.hidely;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import im.memori.hidely.app.Gallery;
import im.memori.hidely.extras.HidelyAnalyticsTracker;
import im.memori.hidely.settings.HidelyProperties;
import im.memori.hidely.ui.HidelyTutorialActivity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Each call sets up a new Gallery, one more launch for the rating count, then drains the main
     * looper so a dialog posted during startup is showing; the isShowing check keeps a dialog
     * dismissed in an earlier call from counting.
     */
    private static AlertDialog open() {
        Robolectric.buildActivity(Gallery.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The wall clock is the JVM's: the time since the rating count started is moved back instead. */
    private static void pass48Hours() {
        // 49 rather than 48 hours keeps the check clear of the boundary; commit writes
        // synchronously, so the next open already reads the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("rate_show_last_date", System.currentTimeMillis() - Duration.ofHours(49).toMillis()).commit();
    }

    @Test
    public void ratingPromptAfterFiveOpensAnd48Hours() throws Exception {
        TestSupport.firstRun(TestSupport.PASSCODE);
        // Four opens without the time having passed show no prompt; only the open after
        // pass48Hours does.
        for (int i = 0; i < 4; i++) {
            assertNull(open());
        }
        pass48Hours();
        AlertDialog dialog = open();
        assertNotNull(dialog);
        dialog.findViewById(R.id.yes).performClick();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=im.memori.hidely", market.getDataString());

        // With checkActivities on, starting an activity that nothing resolves throws, so the Yes
        // button falls back to the not_find_market toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open().findViewById(R.id.yes).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_find_market),
                ShadowToast.getTextOfLatestToast());

        // No only defers: after another 48 hours, four opens stay silent and the next shows the
        // prompt again, while Never suppresses it for good.
        open().findViewById(R.id.no).performClick();
        pass48Hours();
        for (int i = 0; i < 4; i++) {
            assertNull(open());
        }
        open().findViewById(R.id.never).performClick();
        assertNull(open());
    }

    @Test
    public void introPagesAdvanceAndGoOpensGallery() {
        // Without TestSupport.firstRun, pressing back on Gallery starts HidelyTutorialActivity.
        Gallery firstRun = Robolectric.buildActivity(Gallery.class).setup().get();
        firstRun.onBackPressed();
        Intent intro = shadowOf(firstRun).getNextStartedActivity();
        assertEquals(HidelyTutorialActivity.class.getName(), intro.getComponent().getClassName());

        HidelyTutorialActivity tutorial = Robolectric.buildActivity(HidelyTutorialActivity.class, intro).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.t_pager);
        ImageView top = (ImageView) tutorial.findViewById(R.id.top_content);
        // the top image follows the page shown, not the neighbours the pager makes ahead
        assertEquals(R.drawable.intro_android_hidely_2, shadowOf(top.getDrawable()).getCreatedFromResId());
        // The pager advances on its own after six seconds: at 5.9 s it is still on page 0, and 100
        // ms later it is on page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertEquals(0, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, pager.getCurrentItem());
        // Page 1 swaps the top image and moves the selection to the second indicator dot.
        assertEquals(R.drawable.intro_android_hidely_1, shadowOf(top.getDrawable()).getCreatedFromResId());
        assertTrue(tutorial.findViewById(R.id.indicator_selec_2).isSelected());
        assertFalse(tutorial.findViewById(R.id.indicator_selec_1).isSelected());

        tutorial.findViewById(R.id.go_home).performClick();
        assertEquals(Gallery.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void analyticsReachTheStandInsOnlyAfterInit() throws Exception {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
        TestSupport.firstRun(TestSupport.PASSCODE);
        // The last tracker is the one created by firstRun's init, configured from R.xml.analytics;
        // its newest hit is the Camera Page screen view, keyed by &cd.
        Tracker tracker = analytics.trackers.get(analytics.trackers.size() - 1);
        assertEquals(R.xml.analytics, tracker.configResId);
        assertEquals("Camera Page", tracker.hits.get(tracker.hits.size() - 1).get("&cd"));

        // A new instance made through its non-public constructor has not run init, so tracking
        // calls on it must add no trackers, hits or events.
        Constructor<HidelyAnalyticsTracker> make = HidelyAnalyticsTracker.class.getDeclaredConstructor();
        make.setAccessible(true);
        HidelyAnalyticsTracker fresh = make.newInstance();
        int trackers = analytics.trackers.size();
        int hits = tracker.hits.size();
        int events = FlurryAgent.events.size();
        fresh.trackPage("Before");
        fresh.trackEvent("Cat", "Before_Action", "label");
        assertEquals(trackers, analytics.trackers.size());
        assertEquals(hits, tracker.hits.size());
        assertEquals(events, FlurryAgent.events.size());

        // After init the instance creates its own tracker, whose hits start with this test's page
        // view (&cd) followed by the event (&ea action, &ec category).
        fresh.init((Application) RuntimeEnvironment.getApplication());
        fresh.trackPage("After");
        fresh.trackEvent("Cat", "After_Action", "label");
        List<Map<String, String>> sent = analytics.trackers.get(analytics.trackers.size() - 1).hits;
        assertEquals("After", sent.get(0).get("&cd"));
        assertEquals("After_Action", sent.get(1).get("&ea"));
        assertEquals("Cat", sent.get(1).get("&ec"));
        assertEquals("After_Action", FlurryAgent.events.get(FlurryAgent.events.size() - 1));
        assertEquals("1.2.0", FlurryAgent.versionName);
    }

    @Test
    public void foldersMadeAtStartAndFakeFile() throws Exception {
        TestSupport.firstRun(TestSupport.PASSCODE);
        // The first run creates FILE_CACHE_PATH as a directory.
        assertTrue(new File(HidelyProperties.FILE_CACHE_PATH).isDirectory());

        HidelyProperties properties = HidelyProperties.getInstance();
        assertFalse(properties.isHidelyFakeFileExist());
        File fake = new File(HidelyProperties.HIDELY_FAKE_PICTURE_PATH);
        // The parent folder may not exist yet; isHidelyFakeFileExist follows the file on disk, and
        // deleteHidelyFakeFile removes it.
        fake.getParentFile().mkdirs();
        assertTrue(fake.createNewFile());
        assertTrue(properties.isHidelyFakeFileExist());
        properties.deleteHidelyFakeFile();
        assertFalse(fake.exists());
    }
}
