package im.memori.hidely.data;

import android.graphics.BitmapRegionDecoder;

/**
 * Pairs a region decoder with the rotation its source image needs, so callers can turn decoded
 * tiles upright.
 */
public class HidelyBitmapRegionDecoder {
    private BitmapRegionDecoder mDecoder;
    private int rotation = 0 ;
    public HidelyBitmapRegionDecoder(BitmapRegionDecoder decoder, int rotation) {
        this.mDecoder = decoder;
        this.rotation = rotation;
    }
    // when call this function, they need check if you have implemented decoder recycle
    public BitmapRegionDecoder getBitmapRegionDecoder() {
        return mDecoder;
    }

    public int getRotation() {
        return rotation;
    }
}
