package im.memori.hidely.util;

/**
 * The handle of a job submitted to a ThreadPool.
 */
public interface Future<T> {
    /** Asks the job to stop; the job sees it through JobContext.isCancelled(). */
    public void cancel();

    /** Waits until the job ends and returns its result (null when it threw). */
    public T get();
}
