/*
 * Opens a shared encrypted photo from a VIEW intent and saves a re-encrypted copy into the app's
 * own store. initializeByIntent checks the intent's url query parameter against a prefix, keeps
 * the url's tail as mSharedKey and downloads the file to a temporary path kept in mSavePath. When
 * the download succeeds, the listener starts ShareAsyncTask with those two fields. The task
 * decrypts and decodes the photo off the UI thread, saves it through saveToHidely, and shows it in
 * onPostExecute. The exit button and Back both go to Gallery and finish the activity, and the
 * window is marked secure throughout.
 */
package im.memori.hidely.extras;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import im.memori.hidely.R;
import im.memori.hidely.app.Gallery;
import im.memori.hidely.app.Log;
import im.memori.hidely.camera.CameraPickerFragment;
import im.memori.hidely.camera.GalvitixBitmapUtils;
import im.memori.hidely.common.BitmapUtils;
import im.memori.hidely.common.Utils;
import im.memori.hidely.lib.SecretLib;
import im.memori.hidely.settings.HidelyProperties;
import im.memori.hidely.util.GalleryUtils;

import java.io.IOException;

import me.galvitix.network.ShareFileDownloadListener;
import me.galvitix.network.ShareFileDownloader;

public class HidelyViewImageActivity extends Activity {
    private static final String TAG = "huoniao";


    /**
     * Only created and cleared here; onDestroy detaches its listener before dropping it.
     */
    private ShareFileDownloader mDownloader;
    private ImageView mImage;
    private ImageView mExitImg;
    /**
     * The url text after the prefix, handed to ShareAsyncTask as params[1], where SecretLib turns
     * it into key bytes.
     */
    private String mSharedKey;
    /**
     * Download target, handed to ShareAsyncTask as params[0]; set back to null when the download
     * fails.
     */
    private String mSavePath;
    private ProgressBar mProgressBar;

    /**
     * Exit goes to Gallery explicitly rather than returning to the caller, the same as
     * onBackPressed.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClassName(HidelyViewImageActivity.this,
                    Gallery.class.getName());
            HidelyViewImageActivity.this.startActivity(intent);
            finish();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the decrypted photo out of screenshots, screen recordings and the
        // recent-apps thumbnail.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_DOWNLOAD_SHARED_PHOTO);
        setContentView(R.layout.view_share_image);
        mImage = (ImageView) findViewById(R.id.image);
        mExitImg = (ImageView) findViewById(R.id.exit);

        mExitImg.setOnClickListener(mClickListener);
        // Stays hidden while the progress bar runs; the success callback makes it visible.
        mImage.setVisibility(View.INVISIBLE);

        mProgressBar = (ProgressBar) HidelyViewImageActivity.this.findViewById(R.id.downloadProg);
        // Must run after the views are looked up, because the download callbacks use mProgressBar
        // and mImage.
        initializeByIntent();

	}

    @Override
    protected void onStart() {
        super.onStart();
        // Session opened here is closed in onStop, so each visible period is one session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClassName(HidelyViewImageActivity.this, Gallery.class.getName());
        startActivity(intent);
        finish();
    }

    /**
     * params[0] is the downloaded file path and params[1] the shared key string. mResult is
     * written on the worker thread and read in onPostExecute, and it is true only if a decrypted
     * bitmap was decoded.
     */
    class ShareAsyncTask extends AsyncTask<String, byte[], Bitmap> {
    	private boolean mResult;

        @Override
        protected Bitmap doInBackground(String... params) {
        	Bitmap result = null;
        	String localFilePath = params[0];
        	try {
                byte[] encrytArray = SecretLib.parseSharedUrl(params[1]);
                // The key is the hash of the bytes parsed from the url tail, not the raw url text.
                byte[] sharedKey = Utils.getSharedKeyHashedByteArray(encrytArray);
                byte[] array = GalvitixBitmapUtils.getJepgByteArray(localFilePath);

            	// A null return means decryption failed, and control falls through to the
            	// plain-file decode below.
            	byte[] originalArray = SecretLib.decryptSharePhoto(array, sharedKey);
            	if(originalArray != null) {
            		// Orientation is read from the decrypted bytes because the decoded Bitmap
            		// carries no EXIF data; rotateBitmap then applies it.
            		int orientation = GalvitixBitmapUtils.getOrientation(originalArray);
                	result = BitmapFactory.decodeByteArray(originalArray, 0,
                			originalArray.length);
                	result = BitmapUtils.rotateBitmap(result, orientation, true);
                	if(result != null) {
                		mResult = true;
                		// mResult is already true here, so if saveToHidely throws, the catch falls
                		// through to decoding the raw file while success is still reported.
                		saveToHidely(originalArray, params[0]);
                		return result;
                	}
            	}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}

            // Fallback for failed decryption or any exception: the downloaded file is decoded as
            // it is, and mResult stays false.
            result = BitmapFactory.decodeFile(localFilePath);
        	return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            Log.i(TAG, "onPostExecute is working : " + result);
            // A null bitmap leaves the ImageView empty, but the failure branch below still runs.
            if(result != null) {
                mImage.setImageBitmap(result);
            }

            if(!mResult) {
            	shareFailed();
                Toast.makeText(HidelyViewImageActivity.this, "Parse Failed", Toast.LENGTH_SHORT).show();
            } else {
                HidelyAnalyticsTracker.getInstance().trackEvent(HidelyAnalyticsDefine.EVENT_CAT_SHARE, HidelyAnalyticsDefine.EVENT_ACTION_SHARE_PHOTO_DOWNLOAD_SUCCESS, HidelyAnalyticsDefine.EVENT_LABEL_SHARE_PHOTO_DOWNLOAD_SUCCESS);
            }
        }
    }

    /**
     * Names the saved file by the photo's EXIF DateTime in milliseconds, or by the current time if
     * there is none, e.g. FILE_CACHE_PATH + "<millis>.jpg". It derives a preview JPEG and a fake
     * JPEG from the decrypted bytes, stores all three through SecretLib.SaveEncryptPicture, and
     * then signals listeners. Two saves resolving to the same millisecond get the same name.
     */
    private void saveToHidely(byte[] originalArray, String oldPath) {
        long taken = System.currentTimeMillis();
        try {
            // An IOException while reading EXIF keeps the current time.
            ExifInterface oldExif = new ExifInterface(oldPath);
            String datetime = oldExif.getAttribute(ExifInterface.TAG_DATETIME);
            if(!TextUtils.isEmpty(datetime)) {
                long tmptime = GalleryUtils.parseExifTime(datetime);
                // parseExifTime returns -1 for a DateTime it cannot parse, and that leaves the
                // current time in place.
                if (tmptime != -1) {
                    taken = tmptime;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Relies on HidelyProperties.init having set FILE_CACHE_PATH, which it does only when an
        // SD card is present.
        String filename = HidelyProperties.FILE_CACHE_PATH + taken + ".jpg";
        byte[] previewBuffer = CameraPickerFragment.createPreviewJpeg(originalArray);
        // The fake image is built from the preview, not from the full-size bytes.
        byte[] fakeBuffer = CameraPickerFragment.createFakeJpeg(previewBuffer);
        byte[] originalBuffer = originalArray;

        SecretLib.SaveEncryptPicture(fakeBuffer, previewBuffer,
                originalBuffer, filename, "abc123");
        // Fired after the save so listeners see the new file.
        HidelyDataManager.getInstance().fireDataChanged();
    }

    /**
     * Only records analytics; each caller shows its own toast.
     */
    private void shareFailed() {
        HidelyAnalyticsTracker.getInstance().trackEvent(HidelyAnalyticsDefine.EVENT_CAT_SHARE,
                HidelyAnalyticsDefine.EVENT_ACTION_SHARE_PHOTO_DOWNLOAD_FAIL, HidelyAnalyticsDefine.EVENT_LABEL_SHARE_PHOTO_DOWNLOAD_FAIL);
    }


    /**
     * Handles only ACTION_VIEW intents that carry a data URI. For any other intent no download
     * starts, and the progress bar stays up until the user leaves.
     */
    private void initializeByIntent() {
		Intent intent = getIntent();
        String action = intent.getAction();

        if(Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
            Uri uri = intent.getData();
            Log.i(TAG, "uri: " + uri);
            if(uri != null) {
                String url = uri.getQueryParameter("url");
                // Puts back '+' characters that query decoding turned into spaces in the key. A
                // missing parameter becomes "", which then fails the prefix check.
                url = url == null ? "" : url.replace(" ", "+");
                Log.i(TAG, "url: " + url);

                // the internal test server is switched off
                boolean useInnerServer = false;
                String prefix;
                if (useInnerServer) {
                    prefix = "http://203.0.113.48:8080/photos/sharefile/";
                } else {
                    // The system property hidely.share.prefix can override the default prefix.
                    prefix = System.getProperty("hidely.share.prefix", "https://api.example/sharefile/");
                }
                if (!url.startsWith(prefix)) {
                    Toast.makeText(HidelyViewImageActivity.this, "download failed", Toast.LENGTH_SHORT).show();
                    shareFailed();
                    return;
                }
                // Example: with url = prefix + "Ab+c", mSharedKey becomes "Ab+c".
                mSharedKey = url.substring(prefix.length());
                if (useInnerServer && mSharedKey.length() == 38) {
                    mSharedKey = mSharedKey + "==";
                }

                mDownloader = new ShareFileDownloader();
                mSavePath = GalleryUtils.getTempShareFileSavePath();

                // The full url is downloaded, and the callbacks go to mDownloadListener.
                ShareFileDownloader.downloadShareFile(url,mSavePath,mDownloadListener);
            }
        }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy is working");
        if(mDownloader != null) {
            // Detaching the listener stops later download callbacks from touching views of a
            // destroyed activity.
            mDownloader.setListener(null);
            mDownloader = null;
        }
    }

    ShareFileDownloadListener mDownloadListener = new ShareFileDownloadListener() {

		@Override
		public void onShareFileDownloadSuccess(ShareFileDownloader downloader) {
            Log.i(TAG, "download ok");
            // Swaps progress for the image view before decrypting, so the result has a visible
            // place to land.
            mProgressBar.setVisibility(View.GONE);
            mImage.setVisibility(View.VISIBLE);

            // Both fields were set in initializeByIntent before the download started.
            new ShareAsyncTask().execute(new String[] {mSavePath, mSharedKey});
		}

		@Override
		public void onShareFileDownloadFailed(ShareFileDownloader downloader,
				String error) {
            Toast.makeText(HidelyViewImageActivity.this, "download failed", Toast.LENGTH_SHORT).show();
            mSavePath = null;
            shareFailed();
		}

		@Override
		public void onShareFileDownloadProgressUpdate(int percent) {
            Log.i(TAG, "download progress: " + percent);
            // Forwards the reported percent to the bar unchanged.
            mProgressBar.setProgress(percent);
		}
	};
}
