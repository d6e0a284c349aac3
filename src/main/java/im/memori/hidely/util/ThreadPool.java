/*
 * Runs Job objects on a pool of at most four threads fed by an unbounded queue, and hands each
 * caller a Worker that is at once the job's Future and its JobContext. The worker thread runs the
 * job, then stores the result under the worker's own monitor and wakes any thread blocked in
 * get(). After that it calls the listener, outside the lock. A job that throws leaves a null
 * result, so get() returns null rather than rethrowing.
 */
package im.memori.hidely.util;

import im.memori.hidely.app.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs on background worker threads. Each submitted job gets a Future; its listener, if any,
 * is called on the worker thread once the job ends, also when the job threw.
 */
public class ThreadPool {
    private static final String TAG = "ThreadPool";
    /**
     * Used as both core and maximum size; with an unbounded LinkedBlockingQueue the pool never
     * grows past this count, so extra jobs wait in the queue.
     */
    private static final int CORE_POOL_SIZE = 4;
    private static final int KEEP_ALIVE_SECONDS = 10;

    public interface Job<T> {
        public T run(JobContext jc);
    }

    public interface JobContext {
    }

    private final ThreadPoolExecutor mExecutor;

    public ThreadPool() {
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE,
                KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Lets even core threads exit after KEEP_ALIVE_SECONDS idle, so an unused pool holds no
        // threads.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private boolean mIsDone;
        private T mResult;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            try {
                result = mJob.run(this);
            } catch (Throwable ex) {
                Log.w(TAG, "Exception in running a job", ex);
            }
            // Result and flag are set together under the same monitor that get() waits on, and
            // notifyAll wakes every blocked caller, not just one.
            synchronized (this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            if (mListener != null) mListener.onFutureDone(this);
        }

        @Override
        public synchronized T get() {
            // The loop guards against spurious wakeups; an interrupt is logged and waiting
            // resumes, so get() returns only once the job has finished.
            while (!mIsDone) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Log.w(TAG, "ignore interrupt while waiting for a job", ex);
                }
            }
            return mResult;
        }
    }
}
