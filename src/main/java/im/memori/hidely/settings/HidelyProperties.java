/*
 * Process-wide singleton that holds the app's storage paths, version info and a first-start flag.
 * init(context) must run before anything else: it stores the context, reads the version name and
 * code from PackageManager, then resolves external storage paths and creates those directories.
 * The paths and version values live in static fields written by init and read elsewhere, for
 * example FILE_CACHE_PATH in the share viewer. Without an SD card the paths stay unset. The
 * first-start flag lives in default SharedPreferences and needs the stored context.
 */
package im.memori.hidely.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import im.memori.hidely.util.GalleryUtils;

import java.io.File;

@SuppressWarnings("unused")
public class HidelyProperties {
    /**
     * Null until init runs, so isFirstStart and setFirstStart fail if called earlier.
     */
    private Context mContext;
    private static HidelyProperties mInstance;

    public static String APPLICATION_ROOT_PATH;
    public static String APP_CACHE_PATH;
    public static String FILE_CACHE_PATH;
    public static String HIDELY_FAKE_PICTURE_PATH = "";
    public static final String URI_PATH = "content://im.memori.hidely.provider/hidely";
    public static final Uri PROVIDER = Uri.parse(URI_PATH);
    public static final String HIDELY_BASE_PATH = "/local/hidely/image";

    public static String APPLICATION_VERSION_NAME;
    public static int APPLICATION_VERSION_CODE;
    public static final int APPLICATION_PLATFORM_CODE = 2;

    /**
     * Created lazily on the first call, with no locking.
     */
    public static HidelyProperties getInstance() {
        if (mInstance == null) {
            mInstance = new HidelyProperties();
        }
        return mInstance;
    }

    private HidelyProperties() {
    }

    /**
     * Version info is read first, then the directories are set up; that second step can kill the
     * process.
     */
    public void init(Context context) {
        this.mContext = context;
        initApplicationInfo();
        initAppDirs();
    }

    private void initApplicationInfo() {
        Log.i("appli",
                "======================initApplicationInfo is working==================");
        APPLICATION_VERSION_NAME = getVersionName();
        APPLICATION_VERSION_CODE = getVersionCode();
    }

    private void initAppDirs() {
        try {
            if (GalleryUtils.hasSDCard()) {
                // getExternalFilesDir can return null, and the resulting exception lands in the
                // catch below, which ends the process.
                String root_path = mContext.getExternalFilesDir(null).getAbsolutePath();
                APPLICATION_ROOT_PATH = root_path + "/";
                APP_CACHE_PATH = mContext.getExternalCacheDir().getAbsolutePath() + "/";
                // FILE_CACHE_PATH is the same directory as the root, so both create calls target
                // one path.
                FILE_CACHE_PATH = APPLICATION_ROOT_PATH;
                HIDELY_FAKE_PICTURE_PATH = APP_CACHE_PATH + "Hidely.jpg";
                createDirIfNoExists(APPLICATION_ROOT_PATH);
                createDirIfNoExists(FILE_CACHE_PATH);
            }
        } catch (Exception e) {
            Toast.makeText(mContext, "can not run now", Toast.LENGTH_SHORT)
                    .show();
            // Ends the app outright rather than running with unset paths.
            android.os.Process.killProcess(android.os.Process.myPid());
            e.printStackTrace();
        }
    }

    public boolean isHidelyFakeFileExist() {
        File file = new File(HIDELY_FAKE_PICTURE_PATH);
        return (file.exists() && file.isFile());
    }

    public void deleteHidelyFakeFile() {
        try {
            File file = new File(HIDELY_FAKE_PICTURE_PATH);
            if (file.isFile()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed mkdirs is ignored, and later writes into the directory are left to fail on their
     * own.
     */
    private void createDirIfNoExists(String dirPath) {
        try {
            File file = new File(dirPath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            // can not mkdirs error
        }
    }

    private int getVersionCode() {
        int versionCode = 0;
        PackageInfo packageInfo;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private String getVersionName() {
        // Returned as is if the package lookup throws.
        String versionName = "1.0";
        PackageInfo packageInfo;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getSDKVersionNumber() {
        int sdkVersion = 0;
        try {
            // Parses the legacy string SDK field and yields 0 if it is not numeric.
            sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {

        }
        return sdkVersion;
    }

    private static final String PREF_KEY_FLAG_FIRST_START = "first_start";

    public boolean isFirstStart() {
        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to true until setFirstStart stores a value.
        return sf.getBoolean(PREF_KEY_FLAG_FIRST_START, true);
    }

    public void setFirstStart(boolean result) {
        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(mContext);
        // commit writes synchronously and blocks until the preference is stored.
        sf.edit().putBoolean(PREF_KEY_FLAG_FIRST_START, result).commit();
    }
}
