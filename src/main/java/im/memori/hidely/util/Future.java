package im.memori.hidely.util;

/**
 * The handle of a job submitted to a ThreadPool.
 */
public interface Future<T> {
    /** Waits until the job ends and returns its result (null when it threw). */
    public T get();
}
