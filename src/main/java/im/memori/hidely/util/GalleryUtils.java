package im.memori.hidely.util;

import android.os.Environment;
import android.os.Looper;

import im.memori.hidely.settings.HidelyProperties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class GalleryUtils {
    private static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";
    private static final String TEMP_SHARE_FILE_NAME = "share_download.tmp";

    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * There is no GL thread here: the views are drawn on the main thread, so that is the render
     * thread that database and file work must stay off.
     */
    public static void assertNotInRenderThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new AssertionError("should not do this in the render thread");
        }
    }

    /** 0,0 is what MediaStore stores for "no location"; out-of-range values are not locations. */
    public static boolean isValidLocation(double latitude, double longitude) {
        if (latitude == 0d && longitude == 0d) return false;
        return latitude >= -90d && latitude <= 90d && longitude >= -180d && longitude <= 180d;
    }

    /** Parses an EXIF date ("2014:10:14 09:30:00", local time) to milliseconds; -1 when it can't. */
    public static long parseExifTime(String exifDateTime) {
        SimpleDateFormat format = new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(exifDateTime.trim()).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * Where a downloaded (still encrypted) share file is kept until it is decrypted; the
     * downloader empties it before each download.
     */
    public static String getTempShareFileSavePath() {
        return HidelyProperties.APP_CACHE_PATH + TEMP_SHARE_FILE_NAME;
    }
}
