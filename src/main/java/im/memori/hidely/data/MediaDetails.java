package im.memori.hidely.data;

import android.media.ExifInterface;

import im.memori.hidely.app.Log;

import java.io.IOException;
import java.util.TreeMap;

/**
 * Key/value details of a media object, keyed by the INDEX_* constants.
 */
public class MediaDetails {
    private static final String TAG = "MediaDetails";

    public static final int INDEX_PATH = 200;

    // Values read from the file's EXIF block: EXIF_TAGS[i] is kept under INDEX_EXIF + i.
    public static final int INDEX_EXIF = 100;
    private static final String[] EXIF_TAGS = {
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
    };

    private final TreeMap<Integer, Object> mDetails = new TreeMap<Integer, Object>();

    public void addDetail(int index, Object value) {
        mDetails.put(index, value);
    }

    /**
     * Adds the EXIF values the file has. A file without EXIF (or not readable as an image, like an
     * encrypted vault file) adds nothing.
     */
    public static void extractExifInfo(MediaDetails details, String filePath) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            Log.w(TAG, "cannot read exif of " + filePath, e);
            return;
        }
        for (int i = 0; i < EXIF_TAGS.length; i++) {
            String value = exif.getAttribute(EXIF_TAGS[i]);
            if (value != null) details.addDetail(INDEX_EXIF + i, value);
        }
    }
}
