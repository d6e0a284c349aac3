package im.memori.hidely.ui;

import android.view.View;

/**
 * The root that the gallery pages draw into. Callers hold the render lock while they change page
 * state, so that nothing is drawn from a half-changed page.
 */
public interface GLRoot {

    public void lockRenderThread();

    public void unlockRenderThread();

    /** Makes content the one view shown in the root; null leaves the root empty. */
    public void setContentPane(View content);
}
