/*
 * Callbacks a UserEncryptionPublicDownloader invokes with the public key and encrypted private key
 * strings from the server, or with an error message.
 */
package me.galvitix.network;

public interface UserEncryptionPublicDownloadListener {
    public void onUserEncryptionPublicDownloadSuccess(UserEncryptionPublicDownloader downloader, String publicKey, String encryptedPrivateKey);
    public void onUserEncryptionPublicDownloadFailed(UserEncryptionPublicDownloader downloader, String errorMessage);
}
