/*
 * Declares the services a gallery component needs from its host: the Android context and
 * resources, the main looper, the data manager and the thread pool.
 */
package im.memori.hidely.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import im.memori.hidely.data.DataManager;
import im.memori.hidely.util.ThreadPool;

public interface GalleryContext {

    public Context getAndroidContext();

    public DataManager getDataManager();

    public Looper getMainLooper();

    public Resources getResources();

    public ThreadPool getThreadPool();
}
