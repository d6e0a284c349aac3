/*
 * Makes a local image whose large-image decoding first decrypts the file with a shared key.
 * requestLargeImage captures the current path and key into a LocalLargeImageRequest job. When that
 * job runs on the thread pool, it reads the whole file, decrypts it and builds a region decoder
 * over the plain bytes. If decryption returns null, it decodes the file as it is. A key set later
 * through setSharedkey affects only jobs requested after that.
 */
package im.memori.hidely.extras;

import android.database.Cursor;
import android.graphics.BitmapRegionDecoder;
import android.util.Log;

import im.memori.hidely.app.GalleryApp;
import im.memori.hidely.camera.GalvitixBitmapUtils;
import im.memori.hidely.data.DecodeUtils;
import im.memori.hidely.data.LocalImage;
import im.memori.hidely.data.Path;
import im.memori.hidely.lib.SecretLib;
import im.memori.hidely.util.ThreadPool;

public class ShareLocalImage extends LocalImage {

	private static final String TAG = "ShareLocalImage";
	
	private byte[] mSharedKey;

    public ShareLocalImage(Path path, GalleryApp application, Cursor cursor) {
		super(path, application, cursor);
	}

	public ShareLocalImage(Path path, GalleryApp application, int id) {
		super(path, application, id);
	}
	
	public ShareLocalImage(GalleryApp application, String filePath, byte[] key, String mime) {
		// No cursor is passed up, so filePath is assigned directly here.
		super(Path.fromString("/local/image/*"), application, null);
		this.filePath = filePath;
		mSharedKey = key;
	}
	
	public void setSharedkey(byte[] key) {
		mSharedKey = key;
	}
	
	@Override
	public ThreadPool.Job<BitmapRegionDecoder> requestLargeImage() {
		// The key is copied into the job now, so later setSharedkey calls do not reach this job.
		return new LocalLargeImageRequest(filePath, mSharedKey);
	}
	
	public static class LocalLargeImageRequest implements
	ThreadPool.Job<BitmapRegionDecoder> {
		String mLocalFilePath;
		byte[] mSharedKey;
		
		public LocalLargeImageRequest(String localFilePath, byte[] sharedkey) {
			Log.i("huoniao", "path: " + localFilePath);
			mLocalFilePath = localFilePath;
			mSharedKey = sharedkey;
		}
		
		@Override
		public BitmapRegionDecoder run(ThreadPool.JobContext jc) {
			BitmapRegionDecoder region = null;
			// Loads the entire file into memory, because decryption works on a byte array.
			byte[] array = GalvitixBitmapUtils.getJepgByteArray(mLocalFilePath);

			byte[] originalArray = SecretLib.decryptSharePhoto(array, mSharedKey);
			if(originalArray != null) {
				Log.e("ShareLocalImage", "ShareLocalImage decrypt original pic ok:" + mLocalFilePath);
				region = DecodeUtils.createBitmapRegionDecoder(jc,
						originalArray, 0, originalArray.length, false);
			} else {
				Log.i("ShareLocalImage", "ShareLocalImage decrypt original pic err:" + mLocalFilePath);
				// Fallback for files that do not decrypt with this key, such as unencrypted
				// images.
				region = DecodeUtils.createBitmapRegionDecoder(jc, mLocalFilePath,
					false);
			}
			return region;
		}
	}
}
