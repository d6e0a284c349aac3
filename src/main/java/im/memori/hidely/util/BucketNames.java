/*
 * Holds two string constants used as bucket names elsewhere in the app.
 */
package im.memori.hidely.util;

public class BucketNames {
    public static final String DOWNLOAD = "download";
    public static final String IMPORTED = "Imported";
}
