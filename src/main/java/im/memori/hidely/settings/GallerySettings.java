/*
 * A preference activity subclass that adds no preferences or behavior of its own.
 */
package im.memori.hidely.settings;

import android.preference.PreferenceActivity;

public class GallerySettings extends PreferenceActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "GallerySettings";
}
