/*
 * Callback signalled when key generation has finished.
 */
package im.memori.hidely.app;

public interface GenerateKeyListener {
    public void onKeyGenerateDone();
}
