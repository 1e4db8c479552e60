/*
 * Extends OmotenashiApiTask so that doInBackground first polls every 50 ms until all wait targets
 * hold or the longest target timeout passes, and then runs the normal send either way. REFERRER is
 * met by a non-empty stored referrer and CONVERSION by the conversion-completed flag in
 * InstallIdPreferences. An interrupt ends the wait early and keeps the thread's interrupt flag
 * set.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.EnumSet;

import jp.zenvanex.omotenashi.http.AbstractApiRequest;
import jp.zenvanex.omotenashi.http.ApiResponse;
import jp.zenvanex.omotenashi.http.ApiTaskResponseListener;
import jp.zenvanex.omotenashi.http.ReadTimeout;

/**
 * Before sending, waits on the background thread until each target is met, for a bounded time;
 * then sends whether or not they were met.
 */
class OmotenashiApiWaitTask extends OmotenashiApiTask {

    enum WaitTarget {
        /** A stored install referrer. */
        REFERRER(1000),
        /** A completed install conversion, which may itself wait for the referrer first. */
        CONVERSION(5000);

        private final long mTimeoutMsec;

        WaitTarget(long timeoutMsec) {
            mTimeoutMsec = timeoutMsec;
        }
    }

    private static final long WAIT_INTERVAL_MSEC = 50;

    @NonNull
    private final EnumSet<WaitTarget> mTargets;

    OmotenashiApiWaitTask(@NonNull ApiTaskResponseListener responseListener, @NonNull EnumSet<WaitTarget> targets,
            boolean doRetry, @NonNull ReadTimeout readTimeout) {
        super(responseListener, doRetry, readTimeout);
        mTargets = targets;
    }

    @Override
    protected ApiResponse doInBackground(AbstractApiRequest... request) {
        long timeout = 0;
        // The deadline uses the largest timeout among the targets, not their sum: {REFERRER,
        // CONVERSION} waits at most 5000 ms, and an empty set gives 0.
        for (WaitTarget target : mTargets) {
            timeout = Math.max(timeout, target.mTimeoutMsec);
        }
        final long deadline = System.currentTimeMillis() + timeout;
        // isMet is checked before the clock, so targets already met skip sleeping entirely.
        while (!isMet() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(WAIT_INTERVAL_MSEC);
            } catch (InterruptedException e) {
                // Restores the interrupt status that sleep cleared before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Checked once more after the loop, so a target met during the last sleep is not logged as
        // a timeout.
        if (!isMet()) {
            OmoteLog.w("Waiting for %s timed out; sending anyway.", mTargets.toString());
        }
        return super.doInBackground(request);
    }

    private boolean isMet() {
        // Both targets read state through Component, so setUp must have run before the background
        // thread gets here.
        final Context context = Component.getInstance().getContext();
        for (WaitTarget target : mTargets) {
            if (target == WaitTarget.CONVERSION && !InstallIdPreferences.isConversionCompleted(context)) {
                return false;
            }
            if (target == WaitTarget.REFERRER && ReferrerPreference.safeGet().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
