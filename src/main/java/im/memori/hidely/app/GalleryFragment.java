/*
 * Hosts the gallery in a support fragment behind a passcode screen, and serves as the
 * GalleryActivity for the StateManager and GL root view it owns. Lifecycle callbacks pass resume,
 * pause, save and destroy to the StateManager and DataManager while the render thread is locked,
 * so drawing does not run while state changes. A correct passcode hides the verify layout and
 * starts the album page if none is open. The import button opens a content picker;
 * onActivityResult then reads the chosen image on the thread pool, saves it through SecretLib,
 * hides the progress view and fires a data change.
 */
package im.memori.hidely.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import im.memori.hidely.R;
import im.memori.hidely.camera.CameraPickerFragment;
import im.memori.hidely.data.DataManager;
import im.memori.hidely.data.MediaItem;
import im.memori.hidely.extras.HidelyAnalyticsDefine;
import im.memori.hidely.extras.HidelyAnalyticsTracker;
import im.memori.hidely.extras.HidelyDataManager;
import im.memori.hidely.lib.SecretLib;
import im.memori.hidely.settings.HidelyProperties;
import im.memori.hidely.ui.GLRoot;
import im.memori.hidely.ui.GLRootView;
import im.memori.hidely.util.Future;
import im.memori.hidely.util.FutureListener;
import im.memori.hidely.util.ThreadPool;

import java.io.InputStream;

import me.galvitix.GalvitixFont;

import org.apache.http.util.ByteArrayBuffer;

public class GalleryFragment extends Fragment implements GalleryActivity, View.OnClickListener {

    private static final String TAG = "Gallery";

    /**
     * Created with the fragment and handed out unchanged by getTransitionStore, so every caller
     * shares one store.
     */
    private TransitionStore mTransitionStore = new TransitionStore();
    private GLRootView mGLRootView;
    private StateManager mStateManager;
    private GalleryActionBar mActionBar;
    private OrientationManager mOrientationManager;
    /**
     * When true, toggleStatusBarByOrientation leaves the window flags untouched.
     */
    private boolean mDisableToggleStatusBar;
    private EditText mPasscode;

    /**
     * Passcode layout; while it is visible the gallery counts as locked, which changes how
     * onBackPressed and onTabChanged behave.
     */
    private View mVerifyView;

    /**
     * Shown while an import job runs and hidden by the job's listener on the UI thread.
     */
    private View mImportProgress;
    private View mEmptyGalleryView;

    private static final Uri mBaseUri = MediaStore.Files.getContentUri("external");
    private static final String BUCKET_GROUP_BY =
            "1) GROUP BY 1,(2";

    private static final String BUCKET_ORDER_BY = "MAX(datetaken) DESC";
    private static final String[] PROJECTION_BUCKET = new String[] {
            "bucket_id",
            "media_type",
            "bucket_display_name" };

    private static final String EXTERNAL_MEDIA = "external";
    private static final int INDEX_BUCKET_ID = 0;
    private static final int INDEX_BUCKET_NAME = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, so getOrientationManager returns null until then, and onResume and
        // onPause depend on it being set.
        mOrientationManager = new OrientationManager(getActivity());
        // Applies the fullscreen flag for the current orientation as soon as the fragment is
        // created.
        toggleStatusBarByOrientation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the states takes the render lock so the GL thread does not draw while state is
        // being serialized.
        mGLRootView.lockRenderThread();
        try {
            super.onSaveInstanceState(outState);
            getStateManager().saveState(outState);
        } finally {
            mGLRootView.unlockRenderThread();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // States see the new configuration first; the options menu is then rebuilt and the
        // fullscreen flag applied again for the new orientation.
        mStateManager.onConfigurationChange(newConfig);
        getActivity().invalidateOptionsMenu();
        toggleStatusBarByOrientation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.gallery_fragment, container, false);
        mGLRootView = (GLRootView) rootView.findViewById(R.id.gl_root_view);

        rootView.findViewById(R.id.hidely_verify_passcode_btn).setOnClickListener(this);
        mVerifyView = rootView.findViewById(R.id.hidely_verify_passcode_layout);
        mPasscode = (EditText)rootView.findViewById(R.id.hidely_verify_passcode);
        mImportProgress = rootView.findViewById(R.id.hidely_import_progress);
        mEmptyGalleryView = rootView.findViewById(R.id.hidely_empty_gallery);

        // the hosting activity handles the navigation buttons
        rootView.findViewById(R.id.hidely_back_to_camera).setOnClickListener((View.OnClickListener) getActivity());
        rootView.findViewById(R.id.hidely_verify_back).setOnClickListener((View.OnClickListener) getActivity());

        rootView.findViewById(R.id.gallery_settings_btn).setOnClickListener(this);
        rootView.findViewById(R.id.gallery_import_btn).setOnClickListener(this);

        // Applies regular and light custom typefaces to the verify layout, passcode field, top bar
        // and empty-gallery view.
        GalvitixFont.setTypeface(GalvitixFont.getProximaNovaReg(), mVerifyView);
        GalvitixFont.setTypeface(GalvitixFont.getProximaNovaLight(), mPasscode);
        GalvitixFont.setTypeface(GalvitixFont.getProximaNovaReg(), rootView.findViewById(R.id.hidely_gallery_top_container));
        GalvitixFont.setTypeface(GalvitixFont.getProximaNovaReg(), mEmptyGalleryView);

        // Pressing Done on the keyboard checks the passcode; returning false leaves the action
        // unconsumed, so default handling still runs.
        mPasscode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    verifyPassword();
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Null check allows calls before onCreateView has found the view; such calls do nothing.
     */
    public void setEmptyGallery(boolean isEmptyGallery){
        if (mEmptyGalleryView != null){
            mEmptyGalleryView.setVisibility(isEmptyGallery?View.VISIBLE:View.GONE);
        }
    }

    @Override
    public void onResume() {
        Log.i("import", "onResume is working");
        super.onResume();
        // States and data are resumed under the render lock, then the GL view resumes after
        // unlocking; onPause does these steps in reverse order.
        mGLRootView.lockRenderThread();
        try {
            getStateManager().resume();
            getDataManager().resume();
        } finally {
            mGLRootView.unlockRenderThread();
        }
        mGLRootView.onResume();
        mOrientationManager.resume();

        // check if go back from background
        GalleryAppImpl app = (GalleryAppImpl) getActivity().getApplication();
        // The flag is cleared at once so the passcode screen is shown a single time per return
        // from background.
        if (app.isBackFromBg()){
            app.setIsBackFromBg(false);
            mVerifyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mOrientationManager.pause();
        // The GL view is paused before the states so rendering stops before their pause runs under
        // the lock.
        mGLRootView.onPause();

        mGLRootView.lockRenderThread();
        try {
            getStateManager().pause();
            getDataManager().pause();
        } finally {
            mGLRootView.unlockRenderThread();
        }
        // Empties the shared thumbnail and byte-buffer pools to free memory while the fragment is
        // not visible.
        MediaItem.getMicroThumbPool().clear();
        MediaItem.getThumbPool().clear();
        MediaItem.getBytesBufferPool().clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGLRootView.lockRenderThread();
        try {
            getStateManager().destroy();
        } finally {
            mGLRootView.unlockRenderThread();
        }
    }

    /**
     * With the passcode screen up, selecting the tab tracks the verify page and leaving it hides
     * the keyboard; otherwise only selection is tracked, as the gallery page.
     */
    public void onTabChanged(boolean selected){
        if (mVerifyView.getVisibility() == View.VISIBLE) {
            final InputMethodManager imm = (InputMethodManager) getAndroidContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (selected) {
                HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_VERIFY_PASSWORD);
            } else {
                imm.hideSoftInputFromWindow(mPasscode.getWindowToken(), 0);
            }
        } else {
            if (selected) {
                HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_GALLERY);
            }
        }
    }

    /**
     * While locked, Back finishes the whole activity instead of popping a gallery state.
     */
    public void onBackPressed() {
        if (mVerifyView.getVisibility() == View.VISIBLE) {
            getActivity().finish();
        } else {
            GLRoot root = getGLRoot();
            root.lockRenderThread();
            try {
                // Popping states happens under the render lock, like every other StateManager
                // change here.
                getStateManager().onBackPressed();
            } finally {
                root.unlockRenderThread();
            }
        }
    }

    private void toggleStatusBarByOrientation() {
        if (mDisableToggleStatusBar) {
            return;
        }
        Window win = getActivity().getWindow();
        // Portrait shows the status bar; any other orientation sets fullscreen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void verifyPassword(){
        String passcode = mPasscode.getText().toString();
        // Empty input skips the SecretLib check altogether.
        if (!TextUtils.isEmpty(passcode) && SecretLib.verifyPassword(passcode)){
            mVerifyView.setVisibility(View.GONE);

            HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_GALLERY);

            InputMethodManager imm = (InputMethodManager) getAndroidContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPasscode.getWindowToken(), 0);

            // Starts the album page if no state is open yet.
            showGallery();
        } else {
            // A length of 0 shows the empty-password message; any other failure shows the
            // incorrect-password message.
            Toast.makeText(getActivity(), getString(passcode.length()==0 ? R.string.password_empty : R.string.password_incorrect), Toast.LENGTH_SHORT).show();
        }

        // clear focus and text
        mPasscode.setText("");
        mPasscode.clearFocus();
    }

    public void showGallery() {
        // Starting only when the stack is empty keeps repeated unlocks from stacking extra album
        // pages.
        if (getStateManager().getStateCount() == 0) {
            Bundle data = new Bundle();
            // The album page opens at the app's base media path with the cluster menu turned off.
            data.putString(SecretAlbumPage.KEY_MEDIA_PATH, HidelyProperties.HIDELY_BASE_PATH);
            data.putBoolean("cluster-menu", false);
            getStateManager().startState(
                    SecretAlbumPage.class, data);
        }
    }

    /**
     * Read from the Application on each call, which must be a GalleryApp.
     */
    @Override
    public DataManager getDataManager() {
        return ((GalleryApp)getActivity().getApplication()).getDataManager();
    }

    @Override
    public Context getAndroidContext() {
        return getActivity();
    }

    @Override
    public Looper getMainLooper() {
        return Looper.getMainLooper();
    }

    @Override
    public ThreadPool getThreadPool() {
        return ((GalleryApp)getActivity().getApplication()).getThreadPool();
    }

    @Override
    public StateManager getStateManager() {
        // Created lazily on first use and then reused for the fragment's lifetime.
        if (mStateManager == null) {
            mStateManager = new StateManager(this);
        }
        return mStateManager;
    }


    @Override
    public GLRoot getGLRoot() {
        return mGLRootView;
    }

    @Override
    public GalleryActionBar getGalleryActionBar() {
        // Created lazily, like the StateManager.
        if (mActionBar == null) {
            mActionBar = new GalleryActionBar(this);
        }
        return mActionBar;
    }

    @Override
    public OrientationManager getOrientationManager() {
        return mOrientationManager;
    }

    @Override
    public TransitionStore getTransitionStore() {
        return mTransitionStore;
    }

    /**
     * Request codes that let onActivityResult tell the settings return apart from the image-picker
     * return.
     */
    private final static int SETTINGS_ACTIVITY_REQUEST = 1;
    private final static int IMPORT_ACTIVITY_REQUEST = 2;



    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // onActivityResult runs before onResume, so clearing the flag here keeps the passcode
        // screen from reappearing after the picker closes.
        if (requestCode == IMPORT_ACTIVITY_REQUEST) {
            GalleryAppImpl app = (GalleryAppImpl) getActivity().getApplication();
            app.setIsBackFromBg(false);
        }

        if (requestCode == SETTINGS_ACTIVITY_REQUEST){
            // Returning from settings unlocks the gallery without asking for the passcode again.
            mVerifyView.setVisibility(View.GONE);
        } else if (requestCode == IMPORT_ACTIVITY_REQUEST && resultCode == Activity.RESULT_OK ){
            // A RESULT_OK picker result is expected to carry the picked content Uri in data.
            Uri uri = data.getData();
            String oldName = HidelyDataManager.getPath(getActivity(), uri);
            if (!TextUtils.isEmpty(oldName)){
                // Stripping slashes and dots turns the path into a key; for example
                // "/sdcard/a.jpg" becomes "sdcardajpg", which is checked for a previous import and
                // then passed to the job as the "oldname" extra.
                oldName = oldName.replace("/", "").replace(".","");
                if (HidelyDataManager.getInstance().isExist(oldName)){
                    Toast.makeText(getActivity(), "Picture has been imported ", Toast.LENGTH_SHORT).show();
                    return;
                }
                data.putExtra("oldname", oldName);
            }

            // The progress view appears and the passcode screen is hidden before the background
            // job starts.
            mImportProgress.setVisibility(View.VISIBLE);
            mVerifyView.setVisibility(View.GONE);

            // the job and its listener may end after the fragment is detached
            final Activity activity = getActivity();
            ((GalleryApp)activity.getApplication()).getThreadPool().submit(new ThreadPool.Job<Integer>() {
              @Override
              public Integer run(ThreadPool.JobContext jc) {
                  // Copies the whole stream into a ByteArrayBuffer in 1 KB reads; the loop stops
                  // when read returns -1 at end of stream.
                  Uri uri = data.getData();
                  final ContentResolver cr = activity.getContentResolver();
                  try {
                      InputStream is = cr.openInputStream(uri);
                      ByteArrayBuffer baBuffer = new ByteArrayBuffer(1024);
                      byte[] buffer = new byte[1024];
                      int readSize = 0;
                      while ((readSize = is.read(buffer)) > 0) {
                          baBuffer.append(buffer, 0, readSize);
                      }
                      is.close();

                      String oldName = data.getStringExtra("oldname");
                      // With no key the name part is empty; otherwise the file is, for example,
                      // FILE_CACHE_PATH + "sdcardajpg@#import#@" + the current millis + ".jpg", so
                      // the timestamp keeps names distinct.
                      if (TextUtils.isEmpty(oldName)){
                          oldName = "";
                      }
                      String filename = HidelyProperties.FILE_CACHE_PATH + oldName + "@#import#@" + System.currentTimeMillis() + ".jpg";

                      // The watermark bitmap is static and decoded only the first time any import
                      // or capture needs it.
                      if (CameraPickerFragment.WATER_MARK == null) {
                          CameraPickerFragment.WATER_MARK = BitmapFactory.decodeResource(activity.getResources(), R.drawable.elem_watermark_thumbnail);
                      }

                      // build the fake, preview and original jpeg buffers and store them encrypted
                      byte[] fakeBuffer = CameraPickerFragment.createFakeJpeg(baBuffer.buffer(), null);
                      // buffer() hands over the backing array, whose length can exceed the bytes
                      // read, while toByteArray() returns a copy holding exactly the bytes read.
                      byte[] previewBuffer = CameraPickerFragment.createPreviewJpeg(baBuffer.buffer());
                      byte[] originalBuffer = baBuffer.toByteArray();
                      // The three buffers are written under the generated filename.
                      SecretLib.SaveEncryptPicture(fakeBuffer,
                              previewBuffer,
                              originalBuffer,
                              filename,
                              "abc123");
                      HidelyAnalyticsTracker.getInstance().trackEvent(HidelyAnalyticsDefine.EVENT_CAT_IMPORT, HidelyAnalyticsDefine.EVENT_ACTION_IMPORT_PHOTO_SUCCESS, HidelyAnalyticsDefine.EVENT_LABEL_IMPORT_PHOTO_SUCCESS);
                  } catch (Exception e){
                      HidelyAnalyticsTracker.getInstance().trackEvent(HidelyAnalyticsDefine.EVENT_CAT_IMPORT, HidelyAnalyticsDefine.EVENT_ACTION_IMPORT_PHOTO_FAIL, HidelyAnalyticsDefine.EVENT_LABEL_IMPORT_PHOTO_FAIL);
                      e.printStackTrace();
                      activity.runOnUiThread(new Runnable() {
                          public void run() {
                              Toast.makeText(activity, "Import failed", Toast.LENGTH_SHORT).show();
                          }
                      });
                  }
                  // The job's result is not used; the listener only needs to know that the job
                  // finished.
                  return null;
              }
            }, new FutureListener<Integer>() {
                @Override
                public void onFutureDone(Future<Integer> future) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mImportProgress.setVisibility(View.GONE);
                            HidelyDataManager.getInstance().fireDataChanged();
                        }
                    });

                }
            });
        } else if (requestCode == IMPORT_ACTIVITY_REQUEST && resultCode == Activity.RESULT_CANCELED) {
            // Cancelling the picker is tracked as a failed import.
            HidelyAnalyticsTracker.getInstance().trackEvent(HidelyAnalyticsDefine.EVENT_CAT_IMPORT, HidelyAnalyticsDefine.EVENT_ACTION_IMPORT_PHOTO_FAIL, HidelyAnalyticsDefine.EVENT_LABEL_IMPORT_PHOTO_FAIL);
        }
    }

    private void getImageFromLocal(){
        // Asks any content provider for an image of any subtype; the answer arrives in
        // onActivityResult with IMPORT_ACTIVITY_REQUEST.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, IMPORT_ACTIVITY_REQUEST);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.hidely_verify_passcode_btn:
                verifyPassword();
                break;
            case R.id.gallery_settings_btn:
                ((Gallery) getActivity()).switchToState(Gallery.StateEnum.HIDELY_SETTINGS);
                break;
            case R.id.gallery_import_btn:
                HidelyAnalyticsTracker.getInstance().trackEvent(HidelyAnalyticsDefine.EVENT_CAT_IMPORT, HidelyAnalyticsDefine.EVENT_ACTION_GOTO_IMPORT_BTN_CLICKED, HidelyAnalyticsDefine.EVENT_LABEL_GOTO_IMPORT);
                getImageFromLocal();
                break;
        }
    }

}
