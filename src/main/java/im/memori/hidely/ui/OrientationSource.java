package im.memori.hidely.ui;

/**
 * An OrientationSource returns the current orientation.
 */
public interface OrientationSource {
    /**
     * Gets the current UI rotation.
     */
    public int getDisplayRotation();
    public int getCompensation();
}
