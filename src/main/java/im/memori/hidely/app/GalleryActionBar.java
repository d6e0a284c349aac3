package im.memori.hidely.app;

/**
 * The gallery's action bar, made once per fragment (GalleryActivity.getGalleryActionBar). The
 * gallery shows its own top bar from its layout, so this holds only the activity it belongs to.
 */
public class GalleryActionBar {
    private final GalleryActivity mActivity;

    public GalleryActionBar(GalleryActivity activity) {
        mActivity = activity;
    }
}
