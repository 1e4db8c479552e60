/*
 * One shared FIFO of RetryData: enqueue adds at the tail and dequeue takes from the head,
 * returning null once empty. Each method is synchronized on the single instance, so adds and takes
 * from different threads do not interleave.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayDeque;

/**
 * Requests that timed out, oldest first, waiting to be sent again.
 */
final class RetryQueue {

    private static final RetryQueue sInstance = new RetryQueue();

    @NonNull
    private final ArrayDeque<RetryData> mQueue = new ArrayDeque<>();

    private RetryQueue() {
    }

    @NonNull
    static RetryQueue getInstance() {
        return sInstance;
    }

    synchronized int count() {
        return mQueue.size();
    }

    synchronized void enqueue(@NonNull RetryData data) {
        mQueue.addLast(data);
    }

    @Nullable
    synchronized RetryData dequeue() {
        return mQueue.pollFirst();
    }
}
