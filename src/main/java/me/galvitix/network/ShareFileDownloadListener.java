/*
 * Callbacks a ShareFileDownloader invokes on the UI thread for success, for failure with a
 * message, and for progress percentages.
 */
package me.galvitix.network;

public interface ShareFileDownloadListener {
    public void onShareFileDownloadSuccess(ShareFileDownloader downloader);
    public void onShareFileDownloadFailed(ShareFileDownloader downloader, String errorMessage);
    public void onShareFileDownloadProgressUpdate(int percent);
}
