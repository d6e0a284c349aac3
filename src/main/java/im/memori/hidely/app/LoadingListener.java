/*
 * Callback pair marking when loading starts and when it finishes.
 */
package im.memori.hidely.app;

public interface LoadingListener {
	public void onLoadingStarted();

	public void onLoadingFinished();
}
