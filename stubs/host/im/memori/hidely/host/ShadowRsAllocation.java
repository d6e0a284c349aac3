/*
 * Stand-in for RenderScript's native Allocation memory, in the Robolectric host only (compiled with
 * the tests; listed in src/test/resources/robolectric.properties). Robolectric runs RenderScript
 * with no-op natives, so an Allocation holds no pixels; this shadow keeps them in Java so that
 * ShadowRsScriptIntrinsicBlur can blur them and copyTo(Bitmap) can hand them back.
 */
package im.memori.hidely.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(Allocation.class)
public class ShadowRsAllocation {
    /** ARGB pixels of the allocation, width * height. */
    int[] pixels;
    int width;
    int height;

    @Implementation
    protected static Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage) {
        Allocation a = reflector(AllocationReflector.class).createFromBitmap(rs, b, mips, usage);
        ShadowRsAllocation shadow = Shadow.extract(a);
        shadow.width = b.getWidth();
        shadow.height = b.getHeight();
        shadow.pixels = new int[shadow.width * shadow.height];
        b.getPixels(shadow.pixels, 0, shadow.width, 0, 0, shadow.width, shadow.height);
        return a;
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        b.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        @Static
        @Direct
        Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage);
    }
}
