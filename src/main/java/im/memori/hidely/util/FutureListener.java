/*
 * Callback interface for code that hands back a Future through onFutureDone.
 */
package im.memori.hidely.util;

public interface FutureListener<T> {
    public void onFutureDone(Future<T> future);
}
