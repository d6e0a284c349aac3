/*
 * Maps a path to the kind its pattern was added with, by walking a tree that has one node per
 * segment. Each match clears and refills the captured "*" segments, so getIntVar reads only the
 * latest match.
 */
package im.memori.hidely.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Matches paths against patterns added with add(). A "*" segment matches any one segment, whose
 * value is captured and read back with getIntVar in order. A literal
 * segment wins over "*" at the same place.
 */
public class PathMatcher {
    public static final int NOT_FOUND = -1;

    private final ArrayList<String> mVariables = new ArrayList<String>();
    private final Node mRoot = new Node();

    public void add(String pattern, int kind) {
        String[] segments = Path.fromString(pattern).split();
        Node current = mRoot;
        for (String segment : segments) {
            current = current.addChild(segment);
        }
        // Adding the same pattern twice keeps the later kind. A node that ends no pattern keeps
        // NOT_FOUND.
        current.mKind = kind;
    }

    public int match(Path path) {
        String[] segments = path.split();
        mVariables.clear();
        Node current = mRoot;
        for (String segment : segments) {
            Node next = current.getChild(segment);
            if (next == null) {
                // A literal child taken earlier is never undone: if that branch dead-ends later,
                // "*" at that depth is not tried.
                next = current.getChild("*");
                if (next == null) return NOT_FOUND;
                mVariables.add(segment);
            }
            current = next;
        }
        // A path that stops at an inner node, such as a prefix of a pattern, yields NOT_FOUND.
        return current.mKind;
    }

    public int getIntVar(int index) {
        // With pattern segments a, * and path segments a, 7, getIntVar(0) is 7. An index past the
        // captures or a non-numeric capture throws.
        return Integer.parseInt(mVariables.get(index));
    }

    private static class Node {
        private final HashMap<String, Node> mMap = new HashMap<String, Node>();
        private int mKind = NOT_FOUND;

        Node addChild(String segment) {
            Node node = mMap.get(segment);
            if (node == null) {
                node = new Node();
                mMap.put(segment, node);
            }
            return node;
        }

        Node getChild(String segment) {
            return mMap.get(segment);
        }
    }
}
