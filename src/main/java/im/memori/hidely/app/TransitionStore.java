package im.memori.hidely.app;

/**
 * What one gallery page hands the next while it starts it. The gallery keeps one per fragment
 * (GalleryActivity.getTransitionStore); its pages hand nothing over yet.
 */
public class TransitionStore {
}
