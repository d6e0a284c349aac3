/*
 * Abstract grouping of a MediaSet into indexed, named clusters of paths; getClusterCover returns
 * null unless a subclass overrides it.
 */
package im.memori.hidely.data;

import java.util.ArrayList;

abstract public class Clustering {

    public abstract void run(MediaSet baseSet);
    public abstract int getNumberOfClusters();
    public abstract String getClusterName(int index);
    public abstract ArrayList<Path> getCluster(int index);

    public MediaItem getClusterCover(int index) {
        return null;
    }
}
