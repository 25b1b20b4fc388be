package net.dorrilin.common.util;

import com.android.volley.VolleyError;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorrilin.common.PLLog;

/**
 * A listener whose get() blocks until the request is answered. Volley delivers on the main
 * looper, so get() must be called from a background thread (an AsyncTask's doInBackground).
 */
public class VolleyFuture<T> extends VolleyListener<T> {
    /**
     * These three fields are read and written only while holding this object's lock.
     */
    private boolean done;
    private T result;
    private VolleyError error;

    /**
     * The answer; an error is thrown as an ExecutionException whose cause is the VolleyError.
     */
    public T get() throws InterruptedException, ExecutionException {
        try {
            return await(0);
        } catch (TimeoutException e) {
            // await(0) never throws TimeoutException, so this cannot be reached.
            throw new AssertionError(e);
        }
    }

    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // At least 1 ms, so a timeout of zero or under a millisecond is not taken as 0, which
        // would wait for ever.
        return await(Math.max(1, unit.toMillis(timeout)));
    }

    /**
     * The answer, or null after an error or an interrupt.
     */
    public T getOrNull() {
        try {
            return get();
        } catch (InterruptedException | ExecutionException e) {
            PLLog.error("Request failed", e);
            return null;
        }
    }

    /**
     * Waits for delivery; timeoutMs 0 waits for ever.
     */
    private synchronized T await(long timeoutMs) throws InterruptedException, ExecutionException, TimeoutException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Looped because wait can return without a notify. done is checked again after every
        // wake-up.
        while (!done) {
            if (timeoutMs == 0) {
                wait();
            } else {
                // The time left is worked out again on each pass, so early wake-ups do not push
                // back the deadline.
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new TimeoutException();
                }
                wait(left);
            }
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }

    @Override
    public synchronized void onResponse(T response) {
        // The base call runs before the result is published, so get() returns only after it has
        // finished.
        super.onResponse(response);
        result = response;
        // done is set under the lock before notifyAll, so a woken waiter always finds the result
        // in place.
        done = true;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        this.error = error;
        done = true;
        notifyAll();
    }
}
