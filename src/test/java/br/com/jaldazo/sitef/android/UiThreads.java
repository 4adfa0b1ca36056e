/*
 * Lets a test call code that blocks until the main thread has run something. The call goes to a
 * shared cached thread pool. On the test thread, await alternates idling the main looper with 10
 * ms waits on the future until the call finishes; after about ten seconds it rethrows the
 * TimeoutException.
 */
package br.com.jaldazo.sitef.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Runs a blocking call on a background thread while the test idles the main looper. */
final class UiThreads {
    private static final ExecutorService background = Executors.newCachedThreadPool();

    static Future<Object> start(Callable<?> call) {
        // call::call turns a Callable<?> into a Callable<Object>, so the returned Future has the
        // declared type.
        return background.submit(call::call);
    }

    static Future<Object> start(Runnable run) {
        return start(() -> { run.run(); return null; });
    }

    @SuppressWarnings("unchecked")
    static <T> T await(Future<?> future) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T result = (T) future.get(10, TimeUnit.MILLISECONDS);
                shadowOf(Looper.getMainLooper()).idle();   // what the call posted last
                return result;
            } catch (TimeoutException e) {
                if (System.currentTimeMillis() > deadline) throw e;
            }
        }
    }

    static <T> T run(Callable<T> call) throws Exception {
        return await(start(call));
    }

    static void run(Runnable run) throws Exception {
        await(start(run));
    }
}
