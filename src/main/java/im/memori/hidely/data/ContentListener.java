package im.memori.hidely.data;

/*
 * ContentListener support calling the "onContentDirty()" method,
 * which indicates that something in this content (MediaSet or MediaItem)
 * is out-dated.
 */
public interface ContentListener {
    /**
     * Signals that cached data for this content is out of date and should be reloaded.
     */
    public void onContentDirty();
}
