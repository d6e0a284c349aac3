package im.memori.hidely.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;

import im.memori.hidely.data.DataManager;
import im.memori.hidely.util.ThreadPool;

/**
 * What the code takes from the Application it casts getApplication() to.
 */
public interface GalleryApp {
    public DataManager getDataManager();

    public ThreadPool getThreadPool();

    public Context getAndroidContext();

    public ContentResolver getContentResolver();

    public Resources getResources();

    public boolean isKeyGenerated();
}
