/*
 * Stand-in for the device's storage in the Robolectric host only: the host reports external storage
 * as removed, where a phone running the app has it mounted (HidelyProperties keeps the vault there).
 * Registered in src/test/resources/robolectric.properties.
 */
package im.memori.hidely.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class ShadowMountedEnvironment extends ShadowEnvironment {
    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }
}
