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

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

@Implements(ScriptIntrinsicBlur.class)
public class ShadowRsScriptIntrinsicBlur {
    @RealObject
    private ScriptIntrinsicBlur realBlur;

    private float radius;

    @Implementation
    protected void setRadius(float r) {
        radius = r;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        ShadowRsAllocation in = Shadow.extract(reflector(BlurReflector.class, realBlur).getInput());
        ShadowRsAllocation out = Shadow.extract(aout);
        int w = in.width;
        int h = in.height;
        int iradius = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] weights = new float[2 * iradius + 1];
        float sum = 0f;
        for (int i = -iradius; i <= iradius; i++) {
            weights[i + iradius] = (float) Math.exp(-(i * i) / (2f * sigma * sigma));
            sum += weights[i + iradius];
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= sum;
        }
        // horizontal pass, then vertical pass
        int[] tmp = pass(in.pixels, w, h, weights, 1, 0);
        out.pixels = pass(tmp, w, h, weights, 0, 1);
        out.width = w;
        out.height = h;
    }

    private static int[] pass(int[] src, int w, int h, float[] weights, int dx, int dy) {
        int iradius = weights.length / 2;
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float[] sums = new float[4];
                for (int k = -iradius; k <= iradius; k++) {
                    int sx = Math.min(w - 1, Math.max(0, x + k * dx));
                    int sy = Math.min(h - 1, Math.max(0, y + k * dy));
                    int c = src[sy * w + sx];
                    float wgt = weights[k + iradius];
                    for (int ch = 0; ch < 4; ch++) {
                        sums[ch] += wgt * ((c >>> (24 - 8 * ch)) & 0xff);
                    }
                }
                int p = 0;
                for (int ch = 0; ch < 4; ch++) {
                    p |= Math.min(255, Math.round(sums[ch])) << (24 - 8 * ch);
                }
                dst[y * w + x] = p;
            }
        }
        return dst;
    }

    @ForType(ScriptIntrinsicBlur.class)
    interface BlurReflector {
        @Accessor("mInput")
        Allocation getInput();
    }
}
