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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(Allocation.class)
public class ShadowRsAllocation {
    @RealObject
    private Allocation realAllocation;

    /** ARGB pixels of the allocation, width * height, or null while nothing was written. */
    private int[] pixels;
    private int width;
    private int height;

    @Implementation
    protected static Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage) {
        Allocation a = reflector(AllocationReflector.class).createFromBitmap(rs, b, mips, usage);
        ShadowRsAllocation shadow = Shadow.extract(a);
        int w = b.getWidth();
        int h = b.getHeight();
        int[] data = new int[w * h];
        b.getPixels(data, 0, w, 0, 0, w, h);
        shadow.setPixels(data, w, h);
        return a;
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        // the real method checks format and size, then calls the no-op native copy
        reflector(AllocationReflector.class, realAllocation).copyTo(b);
        if (pixels != null) {
            b.setPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    int[] getPixels() {
        return pixels;
    }

    void setPixels(int[] data, int w, int h) {
        pixels = data;
        width = w;
        height = h;
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        @Static
        @Direct
        Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage);

        @Direct
        void copyTo(Bitmap b);
    }
}
