/*
 * Sets up the app's singletons when the process starts, and when no key exists yet, generates it
 * on its own thread and tells at most one registered listener when done. The data manager and
 * thread pool are made lazily on first request, under the instance lock. The back-from-background
 * flag is plain state that other code sets and reads.
 */
package im.memori.hidely.app;

import android.app.Application;

import im.memori.hidely.camera.GalvitixBitmapUtils;
import im.memori.hidely.data.DataManager;
import im.memori.hidely.extras.HidelyAnalyticsTracker;
import im.memori.hidely.extras.HidelyDataManager;
import im.memori.hidely.lib.SecretLib;
import im.memori.hidely.settings.HidelyProperties;
import im.memori.hidely.util.ThreadPool;

import me.galvitix.GalvitixFont;

/**
 * The Application: sets up folders, fonts, analytics and the vault, generates the key pair in the
 * background on a first start, and keeps the back-from-background flag that locks the gallery.
 */
public class GalleryAppImpl extends Application implements GalleryApp {
    private static final String TAG = "GalleryAppImpl";

    private DataManager mDataManager;
    private ThreadPool mThreadPool;
    private volatile GenerateKeyListener mKeyListener;
    private boolean mIsBackFromBg = false;

    @Override
    public void onCreate() {
        super.onCreate();
        HidelyProperties.getInstance().init(this);
        GalvitixFont.Init(this);
        GalvitixBitmapUtils.initRenderScript(this);
        HidelyAnalyticsTracker.getInstance().init(this);
        SecretLib.init(this);
        HidelyDataManager.getInstance().init(this);
        // SecretLib.init must have run before this check. A listener set after the thread finishes
        // is never told, so callers also need isKeyGenerated.
        if (!SecretLib.isKeyGenerated()) {
            new Thread("generate-key") {
                @Override
                public void run() {
                    SecretLib.generateKey();
                    Log.i(TAG, "key generated");
                    // The volatile field is read once, so the null check and the call use the same
                    // listener; the call runs on the generate-key thread.
                    GenerateKeyListener listener = mKeyListener;
                    if (listener != null) {
                        listener.onKeyGenerateDone();
                    }
                }
            }.start();
        }
    }

    @Override
    public synchronized DataManager getDataManager() {
        // The method is synchronized and initializeSourceMap runs before the manager is returned,
        // so no caller gets a manager without its local source.
        if (mDataManager == null) {
            mDataManager = new DataManager(this);
            mDataManager.initializeSourceMap();
        }
        return mDataManager;
    }

    @Override
    public synchronized ThreadPool getThreadPool() {
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        return mThreadPool;
    }

    @Override
    public boolean isKeyGenerated() {
        return SecretLib.isKeyGenerated();
    }

    public void setKeyListener(GenerateKeyListener listener) {
        mKeyListener = listener;
    }

    public boolean isBackFromBg() {
        return mIsBackFromBg;
    }

    public void setIsBackFromBg(boolean isBackFromBg) {
        mIsBackFromBg = isBackFromBg;
    }
}
