package im.memori.hidely.app;

/**
 * The gallery's action bar, made once per fragment (GalleryActivity.getGalleryActionBar). The
 * gallery shows its own top bar from its layout, so this holds nothing.
 */
public class GalleryActionBar {

    public GalleryActionBar(GalleryActivity activity) {
    }
}
