package im.memori.hidely.app;

import im.memori.hidely.ui.GLRoot;

// All globals for Gallery app should be put in this interface.
public interface GalleryActivity extends GalleryContext {

    public StateManager getStateManager();

    public GLRoot getGLRoot();

    public OrientationManager getOrientationManager();

    public TransitionStore getTransitionStore();

    public GalleryActionBar getGalleryActionBar();
}
