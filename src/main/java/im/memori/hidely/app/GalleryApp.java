package im.memori.hidely.app;

import android.content.ContentResolver;

import im.memori.hidely.data.DataManager;
import im.memori.hidely.util.ThreadPool;

/**
 * What the code takes from the Application it casts getApplication() to.
 */
public interface GalleryApp {
    public DataManager getDataManager();

    public ThreadPool getThreadPool();

    public ContentResolver getContentResolver();

    public boolean isKeyGenerated();
}
