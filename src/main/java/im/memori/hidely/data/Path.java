/*
 * Builds interned media paths as a tree of segment nodes under one private root. fromString walks
 * the segments from splitPath through getChild, which reuses a live child or makes a new one, so
 * equal strings give the same node while something holds it. Children and the attached MediaObject
 * are held weakly, so unused paths and objects can be collected and are rebuilt on the next
 * lookup. One static lock guards the child maps, the object link and split.
 */
package im.memori.hidely.data;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A media path such as "/local/image/item/12". Paths are interned: the same string always gives
 * the same Path instance while it is in use, so paths may be compared with ==. Each Path also
 * holds (weakly) the MediaObject that DataManager made for it.
 */
public class Path {
    private static final Object sLock = new Object();
    /**
     * The root's segment never shows: getSuffix and getPrefix special-case sRoot, and split and
     * toString stop before it.
     */
    private static final Path sRoot = new Path(null, "ROOT");

    private final Path mParent;
    private final String mSegment;
    private WeakReference<MediaObject> mObject;
    /**
     * Made on the first getChild call; values are weak, so a child nobody holds drops out and the
     * next lookup makes a fresh one.
     */
    private HashMap<String, WeakReference<Path>> mChildren;

    private Path(Path parent, String segment) {
        mParent = parent;
        mSegment = segment;
    }

    public static Path fromString(String s) {
        synchronized (sLock) {
            Path current = sRoot;
            for (String segment : splitPath(s)) {
                current = current.getChild(segment);
            }
            return current;
        }
    }

    public Path getChild(String segment) {
        synchronized (sLock) {
            if (mChildren == null) {
                mChildren = new HashMap<String, WeakReference<Path>>();
            } else {
                WeakReference<Path> ref = mChildren.get(segment);
                // A cleared reference counts as missing; the put below then replaces its stale
                // entry.
                Path p = ref == null ? null : ref.get();
                if (p != null) return p;
            }
            Path p = new Path(this, segment);
            mChildren.put(segment, new WeakReference<Path>(p));
            return p;
        }
    }

    public Path getChild(int segment) {
        return getChild(String.valueOf(segment));
    }

    public Path getChild(long segment) {
        return getChild(String.valueOf(segment));
    }

    public Path getParent() {
        return mParent;
    }

    /** The last segment ("12" for "/local/image/item/12"); "" for the root. */
    public String getSuffix() {
        return this == sRoot ? "" : mSegment;
    }

    /** The first segment, which names the MediaSource ("local"); "" for the root. */
    public String getPrefix() {
        if (this == sRoot) return "";
        Path p = this;
        while (p.mParent != sRoot) p = p.mParent;
        return p.mSegment;
    }

    public String[] split() {
        synchronized (sLock) {
            int n = 0;
            // The first pass counts the depth so the second can fill the array backwards;
            // "/local/image/item/12" has depth 4 and gets segments[3] = "12".
            for (Path p = this; p != sRoot; p = p.mParent) n++;
            String[] segments = new String[n];
            int i = n - 1;
            for (Path p = this; p != sRoot; p = p.mParent) segments[i--] = p.mSegment;
            return segments;
        }
    }

    public MediaObject getObject() {
        synchronized (sLock) {
            return mObject == null ? null : mObject.get();
        }
    }

    public void setObject(MediaObject object) {
        synchronized (sLock) {
            // Null clears the link; getObject then returns null, as it also does once the object
            // has been collected.
            mObject = object == null ? null : new WeakReference<MediaObject>(object);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String segment : split()) {
            sb.append('/').append(segment);
        }
        // The root splits into no segments, so it prints as "/".
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private static String[] splitPath(String s) {
        ArrayList<String> segments = new ArrayList<String>();
        // Drops the empty pieces from leading, trailing or doubled slashes: "/local//image/" gives
        // local, image, and "" or "/" gives the root.
        for (String segment : s.split("/")) {
            if (segment.length() > 0) segments.add(segment);
        }
        return segments.toArray(new String[segments.size()]);
    }
}
