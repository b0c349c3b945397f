// Stand-in for Google Play services (common): a result worked out on a worker thread, awaited or called back.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Work starts at once on a shared pool of daemon threads, and, unlike the real class, await does
 * not refuse to block the main thread.
 */
public final class PendingResult<R extends Result> {

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PendingResult worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Future<R> _future;
    private final R _failure;

    /**
     * Starts the work at once; failure is given when the work times out, is interrupted or throws.
     */
    public PendingResult(Callable<R> work, R failure) {
        _future = WORKERS.submit(work);
        _failure = failure;
    }

    public R await(long time, TimeUnit unit) {
        try {
            return _future.get(time, unit);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return _failure;
        }
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                final R result = await(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }
}
