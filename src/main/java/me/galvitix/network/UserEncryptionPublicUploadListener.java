/*
 * Callback pair for a UserEncryptionPublicUploader, receiving a result string on success or an
 * error message on failure.
 */
package me.galvitix.network;

public interface UserEncryptionPublicUploadListener {
    public void onUserEncryptionPublicUploadSuccess(UserEncryptionPublicUploader uploader, String result);
    public void onUserEncryptionPublicUploadFailed(UserEncryptionPublicUploader uploader, String errorMessage);
}
