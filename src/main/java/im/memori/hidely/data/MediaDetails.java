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

    public static final int INDEX_TITLE = 1;
    public static final int INDEX_DATETIME = 3;
    public static final int INDEX_LOCATION = 4;
    public static final int INDEX_WIDTH = 5;
    public static final int INDEX_HEIGHT = 6;
    public static final int INDEX_ORIENTATION = 7;
    public static final int INDEX_MIMETYPE = 9;
    public static final int INDEX_SIZE = 10;

    // Values read from the file's EXIF block.
    public static final int INDEX_MAKE = 100;
    public static final int INDEX_MODEL = 101;
    public static final int INDEX_FLASH = 102;
    public static final int INDEX_FOCAL_LENGTH = 103;
    public static final int INDEX_WHITE_BALANCE = 104;
    public static final int INDEX_APERTURE = 105;
    public static final int INDEX_EXPOSURE_TIME = 106;
    public static final int INDEX_ISO = 107;

    public static final int INDEX_PATH = 200;

    private final TreeMap<Integer, Object> mDetails = new TreeMap<Integer, Object>();

    public void addDetail(int index, Object value) {
        mDetails.put(index, value);
    }

    public Object getDetail(int index) {
        return mDetails.get(index);
    }

    /**
     * Adds the EXIF values the file has. A file without EXIF (or not readable as an image, like an
     * encrypted vault file) adds nothing.
     */
    public static void extractExifInfo(MediaDetails details, String filePath) {
        if (filePath == null) return;
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            Log.w(TAG, "cannot read exif of " + filePath, e);
            return;
        }
        setExifData(details, exif, ExifInterface.TAG_MAKE, INDEX_MAKE);
        setExifData(details, exif, ExifInterface.TAG_MODEL, INDEX_MODEL);
        setExifData(details, exif, ExifInterface.TAG_FLASH, INDEX_FLASH);
        setExifData(details, exif, ExifInterface.TAG_FOCAL_LENGTH, INDEX_FOCAL_LENGTH);
        setExifData(details, exif, ExifInterface.TAG_WHITE_BALANCE, INDEX_WHITE_BALANCE);
        setExifData(details, exif, ExifInterface.TAG_F_NUMBER, INDEX_APERTURE);
        setExifData(details, exif, ExifInterface.TAG_EXPOSURE_TIME, INDEX_EXPOSURE_TIME);
        setExifData(details, exif, ExifInterface.TAG_ISO_SPEED_RATINGS, INDEX_ISO);
    }

    private static void setExifData(MediaDetails details, ExifInterface exif, String tag, int key) {
        String value = exif.getAttribute(tag);
        if (value != null) details.addDetail(key, value);
    }
}
