/*
 * Represents one hidden image whose file is stored encrypted and is read through
 * SecretLib.GetDecPic before decoding. requestImage hands a LocalImageRequest to the
 * ImageCacheRequest pipeline for thumbnails and full bitmaps. requestLargeImage and
 * requestHidelyLargeImage build region decoders for tiled viewing, and the latter also carries the
 * orientation read from the decrypted bytes. Each decode path falls back to reading the file path
 * directly when decryption fails. Rotation lives in two fields: rotation, which rotate updates and
 * writes to EXIF and the MediaStore row, and mFullRotation, which only setFullImageRotation
 * changes.
 */
package im.memori.hidely.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.util.Log;

import im.memori.hidely.app.GalleryApp;
import im.memori.hidely.camera.GalvitixBitmapUtils;
import im.memori.hidely.common.BitmapUtils;
import im.memori.hidely.lib.SecretLib;
import im.memori.hidely.util.GalleryUtils;
import im.memori.hidely.util.ThreadPool.Job;
import im.memori.hidely.util.ThreadPool.JobContext;

import java.io.File;
import java.io.IOException;

import me.galvitix.DecryptPicParam;

public class LocalHidelyImage extends LocalMediaItem {

    /**
     * Orientation in degrees used by getRotation, getDetails and rotate; rotate keeps it in the
     * range 0 to 359.
     */
    public int rotation = 0;
    /**
     * Starts equal to rotation but changes only through setFullImageRotation, so rotate leaves it
     * as it was.
     */
    public int mFullRotation;
    private static final String TAG = "LocalHidelyImage";
    private final GalleryApp mApplication;
    /**
     * Shared path prefix that LocalHidelyAlbum stores as its item path.
     */
    public static final Path ITEM_PATH = Path.fromString("/local/hidely/image");

    public LocalHidelyImage(Path path, GalleryApp application, String filePath, long time, int rotation) {
        super(path, nextVersionNumber());
        mApplication = application;
        this.filePath = filePath;
        this.dateTakenInMs = time;
        mimeType = "image/*";
        this.rotation = rotation;
        mFullRotation = rotation;
    }

    @Override
    public int getFullImageRotation() {
        return mFullRotation;
    }

    public void setFullImageRotation(int rot) {
        mFullRotation = rot;
    }

    @Override
    public Job<Bitmap> requestImage(int type) {
        // The cache request decodes from filePath, while mPath and type identify the entry for
        // ImageCacheRequest.
        return new LocalImageRequest(mApplication, mPath, type, filePath);
    }

    // jobs that use this function need to check if the HidelyBitmapRegionDecoder's decoder is null
    public Job<HidelyBitmapRegionDecoder> requestHidelyLargeImage() {
        return new HidelyLocalLargeImageRequest(this.filePath);
    }

    @Override
    public Job<BitmapRegionDecoder> requestLargeImage() {
        return new LocalLargeImageRequest(filePath);
    }

    @Override
    public int getSupportedOperations() {
        // Starts from a fixed base mask and ORs in extra bits that depend on the MIME type and on
        // whether latitude and longitude form a valid location.
        int operation = 1581;

        if (BitmapUtils.isSupportedByRegionDecoder(mimeType)) {
            operation |= 0x40;
        }
        if (BitmapUtils.isRotationSupported(mimeType)) {
            operation |= 2;
        }

        if (GalleryUtils.isValidLocation(latitude, longitude)) {
                operation |= 0x10;
        }

       return operation;
    }

    @Override
    public void delete() {
        GalleryUtils.assertNotInRenderThread();
        Uri baseUri = Images.Media.EXTERNAL_CONTENT_URI;
        // Removes the MediaStore images row whose _id equals this item's id, then broadcasts a
        // local deletion through the data manager.
        mApplication.getContentResolver().delete(baseUri, "_id=?",
                new String[]{String.valueOf(id)});
        mApplication.getDataManager().broadcastLocalDeletion();
    }

    /**
     * Maps a rotation in degrees to the matching EXIF orientation constant as a string; any value
     * other than 0, 90, 180 or 270 throws AssertionError.
     */
    private static String getExifOrientation(int orientation) {
        switch (orientation) {
            case 0:
                return String.valueOf(ExifInterface.ORIENTATION_NORMAL);
            case 90:
                return String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
            case 180:
                return String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
            case 270:
                return String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
            default:
                throw new AssertionError("invalid: " + orientation);
        }
    }

    @Override
    public void rotate(int degrees) {
        GalleryUtils.assertNotInRenderThread();
        Uri baseUri = Images.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        // Normalises the sum into 0 to 359: 270 plus 180 gives 450 % 360 = 90, and 0 plus -90
        // gives -90, which the next line lifts to 270.
        int rotation = (this.rotation + degrees) % 360;
        if (rotation < 0) rotation += 360;
        // Only a JPEG gets its EXIF tag rewritten; a failed write is only logged and the database
        // update still runs. A rotation that is not a multiple of 90 makes getExifOrientation
        // throw, and the IOException handler does not catch that.
        if (mimeType.equalsIgnoreCase("image/jpeg")) {
            try {
                ExifInterface exif = new ExifInterface(filePath);
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, getExifOrientation(rotation));
                exif.saveAttributes();
            } catch (IOException e) {
                Log.w(TAG, "cannot set exif data: " + filePath);
            }

            // Then we write into the database
            fileSize = new File(filePath).length();
            // The file size is read again here because saving EXIF attributes can change the file
            // length.
            values.put(Images.Media.SIZE, fileSize);
        }

        // Every MIME type gets its orientation column updated for the row matching id, and the
        // field changes only after that update call returns.
        values.put(Images.Media.ORIENTATION, rotation);
        mApplication.getContentResolver().update(baseUri, values, "_id=?",
                new String[] {String.valueOf(id)});
        this.rotation = rotation;
    }

    @Override
    public Uri getContentUri() {
        Uri baseUri = Images.Media.EXTERNAL_CONTENT_URI;
        // Appends the numeric id to the MediaStore external images URI, so id 42 gives that URI
        // with /42 added.
        return baseUri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int getMediaType() {
        // Fixed media type code reported for every instance.
        return 2;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        // Adds the current rotation under detail key 7, then lets extractExifInfo add tags read
        // from the file at filePath.
        details.addDetail(7, Integer.valueOf(rotation));
        MediaDetails.extractExifInfo(details, filePath);
        return details;
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        // Reports no change for any cursor, so no field is ever refreshed from a database row
        // here.
        return false;
    }

    @Override
    public int getRotation() {
        return rotation;
    }
    @Override
    public int getWidth() { return width;}
    @Override
    public int getHeight() { return height;}

    public static class LocalImageRequest extends ImageCacheRequest {

        private String mLocalFilePath;

        /**
         * The cache request and the decode both take their target size from
         * MediaItem.getTargetSize(type).
         */
        LocalImageRequest(GalleryApp application, Path path, int type, String localFilePath) {
            super(application, path, type, MediaItem.getTargetSize(type));
            mLocalFilePath = localFilePath;
        }

        // Decrypts the picture first and falls back to decoding the file directly
        @Override
        public Bitmap onDecodeOriginal(JobContext jc, int type) {
            Log.i("huoniao", "LocalHidelyImage onDecodeOriginal is working: " + type);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            int targetSize = MediaItem.getTargetSize(type);
            DecryptPicParam outParam = new DecryptPicParam();

            //get picture
            if (type == MediaItem.TYPE_MICROTHUMBNAIL || type == MediaItem.TYPE_THUMBNAIL) {
                Log.i(TAG, "load thumbnail :" + mLocalFilePath);
                if(SecretLib.GetDecPic(mLocalFilePath, false, true, false, outParam)) {
                    Bitmap out = DecodeUtils.decodeThumbnail(jc, outParam.previewJpeg, options, targetSize, type);
                    if (out != null) {
                        int rotation = GalvitixBitmapUtils.getOrientation(outParam.previewJpeg);
                        Log.i("thumb", "rotation: " + rotation);
                        return BitmapUtils.rotateBitmap(out, rotation, true);
                    }
                }
            } else {
                Log.i(TAG, "load original :" + mLocalFilePath);
                if(SecretLib.GetDecPic(mLocalFilePath, false, false, true, outParam)) {
                    Bitmap out = DecodeUtils.decodeThumbnail(jc, outParam.originalJpeg, options, targetSize, type);
                    if (out != null) {
                        return BitmapUtils.rotateBitmap(out, GalvitixBitmapUtils.getOrientation(outParam.originalJpeg), true);
                    }
                }
            }
            // Reached when decryption fails or the decrypted bytes decode to null; the plain file
            // is then decoded with no rotation applied.
            Log.w(TAG, "load " + type + "failed :" + mLocalFilePath);
            return DecodeUtils.decodeThumbnail(jc, mLocalFilePath, options, targetSize, type);
        }

    }

    public static class LocalLargeImageRequest
            implements Job<BitmapRegionDecoder> {
        String mLocalFilePath;

        public LocalLargeImageRequest(String localFilePath) {
            mLocalFilePath = localFilePath;
        }

        @Override
        public BitmapRegionDecoder run(JobContext jc) {

            BitmapRegionDecoder brd;

            DecryptPicParam outParam = new DecryptPicParam();
            Log.i("huoniao", "LocalHidelyImage: request large image:" + mLocalFilePath);
            // The whole decrypted original array, from offset 0 to its length, feeds the region
            // decoder; if decryption fails the file path is used instead. No orientation is
            // attached to the returned decoder.
            if (SecretLib.GetDecPic(mLocalFilePath, false, false, true, outParam)) {
                Log.e(TAG, "decrypt original pic ok:" + mLocalFilePath);
                brd = DecodeUtils.createBitmapRegionDecoder(jc, outParam.originalJpeg, 0, outParam.originalJpeg.length, false);
            } else {
                Log.i(TAG, "decrypt original pic err:" + mLocalFilePath);
                brd = DecodeUtils.createBitmapRegionDecoder(jc, mLocalFilePath, false);
            }

            return brd;
        }
    }

    /**
     * Pairs a region decoder with an orientation that the caller applies when showing it.
     */
    public static class HidelyLocalLargeImageRequest implements Job<HidelyBitmapRegionDecoder> {
        String mLocalFilePath;

        public HidelyLocalLargeImageRequest(String localFilePath) {
            mLocalFilePath = localFilePath;
        }

        @Override
        public HidelyBitmapRegionDecoder run(JobContext jc) {
            DecryptPicParam outParam = new DecryptPicParam();
            HidelyBitmapRegionDecoder brd;
            // After decryption the orientation comes from the original JPEG bytes; on failure the
            // file path is decoded and rotation 0 is used. Whatever createBitmapRegionDecoder
            // returns is stored in the wrapper as it is, so callers check it through
            // getBitmapRegionDecoder.
            if (SecretLib.GetDecPic(mLocalFilePath, false, false, true, outParam)) {
                //decrypt ok
                BitmapRegionDecoder decoder = DecodeUtils.createBitmapRegionDecoder(jc, outParam.originalJpeg, 0, outParam.originalJpeg.length, false);
                int originalOrientation = GalvitixBitmapUtils.getOrientation(outParam.originalJpeg);
                brd = new HidelyBitmapRegionDecoder(decoder, originalOrientation);
            } else {
                // decrypt failed
                brd = new HidelyBitmapRegionDecoder(DecodeUtils.createBitmapRegionDecoder(jc, mLocalFilePath, false), 0);
            }
            return brd;
        }
    }
}
