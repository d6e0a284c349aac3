/*
 * Callbacks for a single user interaction and its beginning and end.
 */
package im.memori.hidely.ui;

public interface UserInteractionListener {
    void onUserInteraction();
    void onUserInteractionBegin();
    void onUserInteractionEnd();
}
