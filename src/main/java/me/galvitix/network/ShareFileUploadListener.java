/*
 * Callbacks a ShareFileUploader invokes with the returned share link or with an error message.
 */
package me.galvitix.network;

public interface ShareFileUploadListener {
    public void onShareFileUploadSuccess(ShareFileUploader uploader, String shareLink);
    public void onShareFileUploadFailed(ShareFileUploader uploader, String errorMessage);
}
