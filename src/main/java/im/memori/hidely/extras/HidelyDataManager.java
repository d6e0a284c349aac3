package im.memori.hidely.extras;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import im.memori.hidely.app.GalleryApp;
import im.memori.hidely.app.Log;
import im.memori.hidely.data.DataManager;
import im.memori.hidely.data.LocalHidelyImage;
import im.memori.hidely.data.MediaItem;
import im.memori.hidely.settings.HidelyProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The list of photos in the vault: one LocalHidelyImage per vault file in
 * HidelyProperties.FILE_CACHE_PATH, newest first. The list is read once and read again on
 * fireDataChanged, which then tells the listeners (the albums' HidelyChangeNotifiers).
 */
public class HidelyDataManager {
    private static final String TAG = "HidelyDataManager";
    public static final String IMPORT_SEPARATOR = "@#import#@";
    private static final String VAULT_FILE_SUFFIX = ".jpg";

    private static HidelyDataManager sInstance;

    /**
     * Hears that the vault's files changed.
     */
    public interface DataChangeListener {
        public void onDataChanged();
    }

    private GalleryApp mApplication;
    private ArrayList<MediaItem> mData;
    private final Set<DataChangeListener> mListeners =
            Collections.newSetFromMap(new WeakHashMap<DataChangeListener, Boolean>());

    public static synchronized HidelyDataManager getInstance() {
        if (sInstance == null) {
            sInstance = new HidelyDataManager();
        }
        return sInstance;
    }

    private HidelyDataManager() {
    }

    public synchronized void init(GalleryApp app) {
        mApplication = app;
        mData = null;
    }

    /**
     * The vault's photos, newest first. The returned list is the caller's own copy.
     */
    public synchronized ArrayList<MediaItem> getData() {
        if (mData == null) {
            mData = readData();
        }
        return new ArrayList<MediaItem>(mData);
    }

    /**
     * Whether a photo imported from oldName (its path without '/' and '.') is in the vault.
     */
    public boolean isExist(String oldName) {
        String[] names = new File(HidelyProperties.FILE_CACHE_PATH).list();
        if (names == null) {
            return false;
        }
        for (String name : names) {
            int index = name.lastIndexOf(IMPORT_SEPARATOR);
            if (index >= 0 && name.endsWith(VAULT_FILE_SUFFIX)
                    && name.substring(0, index).equals(oldName)) {
                return true;
            }
        }
        return false;
    }

    public void addDataChangeListener(DataChangeListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Reads the vault again and tells the listeners that it changed.
     */
    public void fireDataChanged() {
        synchronized (this) {
            mData = readData();
        }
        ArrayList<DataChangeListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<DataChangeListener>(mListeners);
        }
        for (DataChangeListener listener : listeners) {
            listener.onDataChanged();
        }
    }

    /**
     * The time of a vault file from its name: "<ms>.jpg" or "<oldName>@#import#@<ms>.jpg";
     * below 0 when the name is not a vault file's.
     */
    private static long getTimeFromName(String name) {
        if (!name.endsWith(VAULT_FILE_SUFFIX)) {
            return -1;
        }
        String time = name.substring(0, name.length() - VAULT_FILE_SUFFIX.length());
        int index = time.lastIndexOf(IMPORT_SEPARATOR);
        if (index >= 0) {
            time = time.substring(index + IMPORT_SEPARATOR.length());
        }
        try {
            return Long.parseLong(time);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private ArrayList<MediaItem> readData() {
        ArrayList<MediaItem> data = new ArrayList<MediaItem>();
        File[] files = new File(HidelyProperties.FILE_CACHE_PATH).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                long time = getTimeFromName(name);
                if (time < 0 || !file.isFile()) {
                    continue;
                }
                data.add(new LocalHidelyImage(LocalHidelyImage.ITEM_PATH.getChild(name),
                        mApplication, file.getAbsolutePath(), time, 0));
            }
        }
        Collections.sort(data, DataManager.sDateTakenComparator);
        Log.i(TAG, "vault files: " + data.size());
        return data;
    }

    /**
     * The file path a uri stands for: the path of a file: uri, the MediaStore "_data" column of
     * a content: uri, else null.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(scheme)) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[] {"_data"},
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("_data");
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "cannot query the path of " + uri, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
