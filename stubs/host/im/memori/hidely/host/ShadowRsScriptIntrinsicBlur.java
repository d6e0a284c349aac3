/*
 * Stand-in for RenderScript's native intrinsic blur, in the Robolectric host only (compiled with
 * the tests; listed in src/test/resources/robolectric.properties). Robolectric runs
 * ScriptIntrinsicBlur with no-op natives, so nothing would be blurred; this shadow does the blur in
 * plain Java: a separable Gaussian with RenderScript's sigma (0.4 * radius + 0.6), a kernel of
 * 2 * radius + 1 taps and clamped edges, over the pixels that ShadowRsAllocation keeps.
 */
package im.memori.hidely.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(ScriptIntrinsicBlur.class)
public class ShadowRsScriptIntrinsicBlur {
    @RealObject
    private ScriptIntrinsicBlur realBlur;

    /** RenderScript's default radius, set by ScriptIntrinsicBlur.create. */
    private float radius = 5f;

    @Implementation
    protected void setRadius(float r) {
        // the real method rejects radii outside (0, 25]
        reflector(BlurReflector.class, realBlur).setRadius(r);
        radius = r;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        reflector(BlurReflector.class, realBlur).forEach(aout);
        Type type = aout.getType();
        int w = type.getX();
        int h = type.getY();
        Allocation ain = reflector(BlurReflector.class, realBlur).getInput();
        int[] src = null;
        if (ain != null) {
            ShadowRsAllocation in = Shadow.extract(ain);
            src = in.getPixels();
            if (src != null && src.length != w * h) {
                throw new IllegalArgumentException("input and output sizes differ");
            }
        }
        int[] result = src == null ? new int[w * h] : blur(src, w, h, radius);
        ShadowRsAllocation out = Shadow.extract(aout);
        out.setPixels(result, w, h);
    }

    static int[] blur(int[] src, int w, int h, float r) {
        int iradius = (int) Math.ceil(r);
        float sigma = 0.4f * r + 0.6f;
        float[] weights = new float[2 * iradius + 1];
        float sum = 0f;
        for (int i = -iradius; i <= iradius; i++) {
            float wgt = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            weights[i + iradius] = wgt;
            sum += wgt;
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= sum;
        }

        int[] tmp = new int[w * h];
        int[] dst = new int[w * h];
        // horizontal pass, then vertical pass
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float a = 0f, rr = 0f, g = 0f, b = 0f;
                for (int k = -iradius; k <= iradius; k++) {
                    int sx = Math.min(w - 1, Math.max(0, x + k));
                    int c = src[y * w + sx];
                    float wgt = weights[k + iradius];
                    a += wgt * (c >>> 24);
                    rr += wgt * ((c >> 16) & 0xff);
                    g += wgt * ((c >> 8) & 0xff);
                    b += wgt * (c & 0xff);
                }
                tmp[y * w + x] = pack(a, rr, g, b);
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float a = 0f, rr = 0f, g = 0f, b = 0f;
                for (int k = -iradius; k <= iradius; k++) {
                    int sy = Math.min(h - 1, Math.max(0, y + k));
                    int c = tmp[sy * w + x];
                    float wgt = weights[k + iradius];
                    a += wgt * (c >>> 24);
                    rr += wgt * ((c >> 16) & 0xff);
                    g += wgt * ((c >> 8) & 0xff);
                    b += wgt * (c & 0xff);
                }
                dst[y * w + x] = pack(a, rr, g, b);
            }
        }
        return dst;
    }

    private static int pack(float a, float r, float g, float b) {
        return (clamp(a) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    private static int clamp(float v) {
        int i = Math.round(v);
        return i < 0 ? 0 : (i > 255 ? 255 : i);
    }

    @ForType(ScriptIntrinsicBlur.class)
    interface BlurReflector {
        @Direct
        void setRadius(float r);

        @Direct
        void forEach(Allocation aout);

        @Accessor("mInput")
        Allocation getInput();
    }
}
