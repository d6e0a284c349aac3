package im.memori.hidely.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Matches paths against patterns added with add(). A "*" segment matches any one segment, whose
 * value is captured and read back with getVar / getIntVar / getLongVar in order. A literal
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
        current.setKind(kind);
    }

    public int match(Path path) {
        String[] segments = path.split();
        mVariables.clear();
        Node current = mRoot;
        for (String segment : segments) {
            Node next = current.getChild(segment);
            if (next == null) {
                next = current.getChild("*");
                if (next == null) return NOT_FOUND;
                mVariables.add(segment);
            }
            current = next;
        }
        return current.getKind();
    }

    public String getVar(int index) {
        return mVariables.get(index);
    }

    public int getIntVar(int index) {
        return Integer.parseInt(mVariables.get(index));
    }

    public long getLongVar(int index) {
        return Long.parseLong(mVariables.get(index));
    }

    private static class Node {
        private HashMap<String, Node> mMap;
        private int mKind = NOT_FOUND;

        Node addChild(String segment) {
            if (mMap == null) {
                mMap = new HashMap<String, Node>();
            } else {
                Node node = mMap.get(segment);
                if (node != null) return node;
            }
            Node n = new Node();
            mMap.put(segment, n);
            return n;
        }

        Node getChild(String segment) {
            if (mMap == null) return null;
            return mMap.get(segment);
        }

        void setKind(int kind) {
            mKind = kind;
        }

        int getKind() {
            return mKind;
        }
    }
}
