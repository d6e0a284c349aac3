/*
 * Robolectric tests of the unlocked gallery grid, the single-photo view, the lock screen,
 * DataManager's path and URI resolution, and paging in the vault album. save writes encrypted
 * vault files the way the camera does and fires a data change. unlock opens the passcode screen,
 * enters the passcode and waits for the grid pane; waitThumbs polls until every cell shows a
 * bitmap. Colour checks on red and blue test JPEGs tell orientation and sharpness apart.
 */
package im.memori.hidely;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import im.memori.hidely.app.Gallery;
import im.memori.hidely.app.GalleryAppImpl;
import im.memori.hidely.camera.CameraPickerFragment;
import im.memori.hidely.data.DataManager;
import im.memori.hidely.data.LocalAlbum;
import im.memori.hidely.data.LocalHidelyAlbum;
import im.memori.hidely.data.LocalHidelyImage;
import im.memori.hidely.data.LocalImage;
import im.memori.hidely.data.LocalMergeAlbum;
import im.memori.hidely.data.MediaItem;
import im.memori.hidely.data.Path;
import im.memori.hidely.extras.HidelyDataManager;
import im.memori.hidely.lib.SecretLib;
import im.memori.hidely.settings.HidelyProperties;
import im.memori.hidely.util.ThreadPool;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    // a vault file the camera's way, then the camera's fireDataChanged
    private static void save(Gallery g, long ms, byte[] jpeg) {
        // createFakeJpeg draws the static WATER_MARK, which may still be null when no camera
        // screen has run, so it is loaded here first.
        if (CameraPickerFragment.WATER_MARK == null) {
            CameraPickerFragment.WATER_MARK = BitmapFactory.decodeResource(g.getResources(), R.drawable.elem_watermark_thumbnail);
        }
        // The name is the time in ms plus .jpg under FILE_CACHE_PATH; the grid reads that number
        // as the photo's date.
        assertTrue(SecretLib.SaveEncryptPicture(CameraPickerFragment.createFakeJpeg(jpeg, null),
                CameraPickerFragment.createPreviewJpeg(jpeg), jpeg, HidelyProperties.FILE_CACHE_PATH + ms + ".jpg", "x"));
        // Fires the change so the data manager's listeners reload the vault list.
        HidelyDataManager.getInstance().fireDataChanged();
    }

    private static GridView unlock(final Gallery g, String passcode) throws Exception {
        g.findViewById(R.id.thumb).performClick();
        ((EditText) g.findViewById(R.id.hidely_verify_passcode)).setText(passcode);
        g.findViewById(R.id.hidely_verify_passcode_btn).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // One child in the root means the grid pane is attached; the grid is the pane's
                // first child.
                return ((ViewGroup) g.findViewById(R.id.gl_root_view)).getChildCount() == 1;
            }
        });
        return (GridView) pane(g).getChildAt(0);
    }

    private static ViewGroup pane(Gallery g) {
        return (ViewGroup) ((ViewGroup) g.findViewById(R.id.gl_root_view)).getChildAt(0);
    }

    private static Bitmap shown(View view) {
        ImageView image = (ImageView) view;
        // Returns null while a cell shows no bitmap, so pollers keep waiting.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private static void waitThumbs(final GridView grid, final int count) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both the adapter count and the laid-out children must match, and every cell
                // needs a bitmap, before thumbnails count as loaded.
                if (grid.getCount() != count || grid.getChildCount() != count) return false;
                for (int i = 0; i < count; i++) {
                    if (shown(grid.getChildAt(i)) == null) return false;
                }
                return true;
            }
        });
    }

    private static boolean red(int c) {
        // Stricter than CameraImportTest's checks, since green must stay low too; this tells the
        // sharp decrypted image from the blurred fake.
        return Color.red(c) > 220 && Color.green(c) < 40 && Color.blue(c) < 40;
    }

    private static boolean blue(int c) {
        return Color.blue(c) > 220 && Color.green(c) < 40 && Color.red(c) < 40;
    }

    private static void lockShown(Gallery g, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, g.findViewById(R.id.hidely_verify_passcode_layout).getVisibility());
    }

    @Test
    public void gridShowsVaultNewestFirstDecryptedAndRefreshes() throws Exception {
        Gallery g = TestSupport.firstRun(TestSupport.PASSCODE).get();
        // Fired before unlock so the grid starts from an empty vault list and the empty view
        // appears.
        HidelyDataManager.getInstance().fireDataChanged();
        final GridView grid = unlock(g, TestSupport.PASSCODE);
        final View empty = g.findViewById(R.id.hidely_empty_gallery);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, grid.getCount());

        long ms = System.currentTimeMillis();
        save(g, ms, TestSupport.jpeg(400, 300, 0));
        waitThumbs(grid, 1);
        assertEquals(View.GONE, empty.getVisibility());
        // Orientation 6 is EXIF rotate 90, so this photo is shown turned and its red and blue
        // halves end up one above the other.
        save(g, ms + 1000, TestSupport.jpeg(400, 300, 6));
        waitThumbs(grid, 2);
        // Exactly two files means each save wrote one file and nothing else.
        assertEquals(2, new File(HidelyProperties.FILE_CACHE_PATH).list().length);
        Bitmap newest = shown(grid.getChildAt(0));
        Bitmap older = shown(grid.getChildAt(1));
        // Position 0 holds the later time stamp, so the grid sorts newest first.
        assertEquals(ms + 1000, ((MediaItem) grid.getItemAtPosition(0)).getDateInMs());
        // the upright newest photo has red above blue; the older red left of blue; sharp, not the blurred fake
        assertTrue(red(newest.getPixel(100, 90)) && blue(newest.getPixel(100, 110)));
        assertTrue(red(older.getPixel(90, 100)) && blue(older.getPixel(110, 100)));
    }

    @Test
    public void tapShowsOriginalUprightAndBackReturnsToGrid() throws Exception {
        Gallery g = TestSupport.firstRun(TestSupport.PASSCODE).get();
        save(g, System.currentTimeMillis(), TestSupport.jpeg(400, 300, 6));
        GridView grid = unlock(g, TestSupport.PASSCODE);
        waitThumbs(grid, 1);
        // Tapping cell 0 shows the full photo in the pane's second child; the wait requires a
        // non-square bitmap, the shape of the real photo.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        final View photo = pane(g).getChildAt(1);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown(photo) != null && shown(photo).getWidth() != shown(photo).getHeight();
            }
        });
        Bitmap original = shown(photo);
        // The 400x300 shot tagged rotate 90 is shown upright as 300x400, red on top at y 100 and
        // blue below at y 300.
        assertEquals(300, original.getWidth());
        assertEquals(400, original.getHeight());
        assertTrue(red(original.getPixel(150, 100)) && blue(original.getPixel(150, 300)));

        // The first back closes the photo and shows the grid again without finishing; the second
        // back finishes the activity.
        g.onBackPressed();
        assertEquals(View.GONE, photo.getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertFalse(g.isFinishing());
        g.onBackPressed();
        assertTrue(g.isFinishing());
    }

    @Test
    public void screenOffOrHiddenUiLocksUntilPasscode() throws Exception {
        ActivityController<Gallery> controller = TestSupport.firstRun(TestSupport.PASSCODE);
        final Gallery g = controller.get();
        unlock(g, TestSupport.PASSCODE);
        lockShown(g, false);
        // A plain pause and resume does not relock.
        controller.pause().resume();
        lockShown(g, false);

        // Screen off sets the app's back-from-background flag; it is polled because the broadcast
        // arrives asynchronously, and the next resume shows the lock screen.
        g.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((GalleryAppImpl) g.getApplication()).isBackFromBg();
            }
        });
        controller.pause().resume();
        lockShown(g, true);
        ((EditText) g.findViewById(R.id.hidely_verify_passcode)).setText("Wrong#2024");
        g.findViewById(R.id.hidely_verify_passcode_btn).performClick();
        lockShown(g, true);
        ((EditText) g.findViewById(R.id.hidely_verify_passcode)).setText(TestSupport.PASSCODE);
        g.findViewById(R.id.hidely_verify_passcode_btn).performClick();
        lockShown(g, false);

        // Only TRIM_MEMORY_UI_HIDDEN, sent when the UI goes to the background, relocks;
        // RUNNING_LOW does not.
        g.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        controller.pause().resume();
        lockShown(g, false);
        g.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.pause().resume();
        lockShown(g, true);
    }

    @Test
    public void mediaPathsAndUrisResolveThroughDataManager() throws Exception {
        DataManager dm = ((GalleryAppImpl) RuntimeEnvironment.getApplication()).getDataManager();
        assertTrue(dm.getMediaObject("/local/hidely/image") instanceof LocalHidelyAlbum);
        assertTrue(((LocalHidelyAlbum) dm.getMediaObject("/local/hidely/image")).getMediaItem(5, 10).isEmpty());
        GalleryAppImpl app = (GalleryAppImpl) RuntimeEnvironment.getApplication();
        final LocalHidelyImage turned = new LocalHidelyImage(LocalHidelyImage.ITEM_PATH.getChild("turned"), app, "turned.jpg", 0, 0);
        // rotate runs inside a pool job and get() blocks until it ends, so the field is read after
        // both turns: 90 + 90 = 180.
        app.getThreadPool().submit(new ThreadPool.Job<Void>() {
            public Void run(ThreadPool.JobContext jc) {
                turned.rotate(90);
                turned.rotate(90);
                return null;
            }
        }).get();
        assertEquals(180, turned.rotation);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "a.jpg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, 1234L);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A MediaStore image URI maps to /local/image/item/ plus the row id, and the LocalImage
        // carries the row's date, mime type and id.
        Path path = dm.findPathByUri(uri, null);
        assertEquals("/local/image/item/" + uri.getLastPathSegment(), path.toString());
        LocalImage image = (LocalImage) dm.getMediaObject(path);
        assertEquals(1234L, image.getDateInMs());
        assertEquals("image/jpeg", image.mimeType);
        assertEquals(Integer.parseInt(uri.getLastPathSegment()), image.id);
    }

    @Test
    public void localSourceMatchesPathsAndUris() {
        DataManager dm = ((GalleryAppImpl) RuntimeEnvironment.getApplication()).getDataManager();
        String media = "content://media/external/";
        // bucketId picks the album and the URI's media kind picks image, video or all; mediaTypes,
        // when present, overrides it, with 4 giving video, 2 image and 5 all.
        assertEquals("/local/image/12", dm.findPathByUri(Uri.parse(media + "images/media?bucketId=12"), null).toString());
        assertEquals("/local/video/12", dm.findPathByUri(Uri.parse(media + "video/media?bucketId=12"), null).toString());
        assertEquals("/local/all/12", dm.findPathByUri(Uri.parse(media + "file?bucketId=12"), null).toString());
        assertEquals("/local/video/12", dm.findPathByUri(Uri.parse(media + "file?bucketId=12&mediaTypes=4"), null).toString());
        assertEquals("/local/all/12", dm.findPathByUri(Uri.parse(media + "images/media?bucketId=12&mediaTypes=5"), null).toString());
        assertEquals("/local/image/12", dm.findPathByUri(Uri.parse(media + "images/media?bucketId=12&mediaTypes=2"), null).toString());
        // A non-numeric or missing bucketId, an item id with letters, or another authority all
        // give null.
        assertNull(dm.findPathByUri(Uri.parse(media + "images/media?bucketId=abc"), null));
        assertNull(dm.findPathByUri(Uri.parse(media + "images/media"), null));
        assertNull(dm.findPathByUri(Uri.parse(media + "images/media/abc"), null));
        assertNull(dm.findPathByUri(Uri.parse("content://other/external/images/media/3"), null));
        // A file URI with bucketId maps like an image media URI.
        assertEquals("/local/image/3", dm.findPathByUri(Uri.parse("file:///sdcard/Hidely/filecache/a.jpg?bucketId=3"), null).toString());

        assertTrue(dm.getMediaObject("/local/image/12") instanceof LocalAlbum);
        assertTrue(dm.getMediaObject("/local/all/12") instanceof LocalMergeAlbum);
        assertTrue(dm.getMediaObject("/local/all/medias") instanceof LocalAlbum);
        assertNull(dm.getMediaObject("/other/image/12"));
        // An unknown kind under /local throws, while an unknown top-level prefix returns null.
        try {
            dm.getMediaObject("/local/nothing");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void hidelyAlbumPagesWithinBoundsAndVersionsOnChange() throws Exception {
        GalleryAppImpl app = (GalleryAppImpl) RuntimeEnvironment.getApplication();
        long ms = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // Empty files are enough, since the album dates items from their names.
            new File(HidelyProperties.FILE_CACHE_PATH + (ms + i) + ".jpg").createNewFile();
        }
        LocalHidelyAlbum album = (LocalHidelyAlbum) app.getDataManager().getMediaSet("/local/hidely/image");
        HidelyDataManager.getInstance().fireDataChanged();
        // fireDataChanged before reload makes the album pick up the three files; reload returns a
        // version number.
        long version = album.reload();
        assertEquals(3, album.getMediaItemCount());
        // getMediaItem(start, count) clamps to the list: start -1 with count 3 yields 2 items,
        // newest (ms+2) first, and start 1 with count 10 yields the last two, ending at ms.
        assertEquals(2, album.getMediaItem(-1, 3).size());
        assertEquals(ms + 2, album.getMediaItem(-1, 3).get(0).getDateInMs());
        assertEquals(2, album.getMediaItem(1, 10).size());
        assertEquals(ms, album.getMediaItem(1, 10).get(1).getDateInMs());

        new File(HidelyProperties.FILE_CACHE_PATH + (ms + 3) + ".jpg").createNewFile();
        // A new file alone changes neither the version nor the count; only fireDataChanged does,
        // and a further reload without a change keeps the new version.
        assertEquals(version, album.reload());
        assertEquals(3, album.getMediaItemCount());
        HidelyDataManager.getInstance().fireDataChanged();
        long changed = album.reload();
        assertNotEquals(version, changed);
        assertEquals(changed, album.reload());
        assertEquals(4, album.getMediaItemCount());
    }
}
