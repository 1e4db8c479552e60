/*
 * Hosts a push notification dialog over whatever is on screen, including the lock screen. The
 * caller passes the dialog arguments as a bundle extra. onCreate and onNewIntent store that
 * bundle, onSaveInstanceState and onRestoreInstanceState carry it across recreation, and
 * onResumeFragments hands it to setupDialog, which shows a PushNotificationDialogFragment. A
 * static counter rises in onResume and falls in onPause, so other code can ask whether an instance
 * is in the foreground. A timed wake lock is taken in onCreate and released in onPause.
 */
package jp.zenvanex.omotenashi.push;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

public class PushNotificationDialogActivity extends FragmentActivity {

    /**
     * Key for the dialog arguments bundle in the launching intent. onSaveInstanceState and
     * onRestoreInstanceState use the same string literal, so the two must stay equal.
     */
    public static final String INTENT_EXTRA_DIALOG_BUNDLE = "dialog_bundle";

    public static final long WAKE_LOCK_TIMEOUT_MS = 15000L;

    /**
     * Shared by every instance. It is incremented in onResume and decremented in onPause, so it
     * counts instances currently between those two calls.
     */
    private static AtomicInteger sActiveActivityCount = new AtomicInteger(0);

    @Nullable
    private Bundle mDialogBundle;

    @Nullable
    private DialogFragment mDialogFragment;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Set in onResume and cleared in onPause; setupDialog shows a dialog only while it is true.
     */
    private boolean mIsRunning;

    /**
     * Whether this activity is live.
     *
     * @return The boolean value
     */
    public static synchronized boolean isThisActivityActive() {
        // True only while some instance has passed onResume and not yet reached onPause.
        return sActiveActivityCount.get() > 0;
    }

    private void setupDialog(final Bundle bundle) {
        // Skips showing while the activity is finishing or paused, when a fragment transaction
        // could fail. The bundle stays in mDialogBundle, so the next onResumeFragments tries
        // again.
        if (!isFinishing() && mIsRunning) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Attach Dialog to the Activity.
                    getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    mDialogFragment = new PushNotificationDialogFragment();
                    mDialogFragment.setArguments(bundle);
                    mDialogFragment.show(getSupportFragmentManager(), "Dialog");
                }
            });
        } else {
            // Avoid the error.
            Log.v("CyPush", "Dialog is not set up to avoid an error.");
        }
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get Wake Lock. (It will automatically unlock after 15 seconds)
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "CyPushNotificationDialog");
        // Not reference counted, so the single release in onPause frees the lock however many
        // times it was acquired. The timeout frees it anyway after WAKE_LOCK_TIMEOUT_MS.
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);

        KeyguardManager keyguardManager =
                (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard is up, an opaque black full-screen view is set behind the dialog.
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            final FrameLayout layout = new FrameLayout(this);
            layout.setBackgroundColor(0xFF000000);
            layout.setLayoutParams(
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            setContentView(layout);
        }

        mDialogBundle = getIntent().getBundleExtra(INTENT_EXTRA_DIALOG_BUNDLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // A running instance brought forward by the service's CLEAR_TOP and REORDER_TO_FRONT flags
        // gets the new arguments here rather than in onCreate; onResumeFragments then shows them.
        mDialogBundle = intent.getBundleExtra(INTENT_EXTRA_DIALOG_BUNDLE);
    }

    @Override
    protected void onPause() {
        if (mDialogFragment != null) {
            // Allowing state loss avoids an exception when the dialog is dismissed after the
            // activity state has been saved.
            mDialogFragment.dismissAllowingStateLoss();
        }
        mIsRunning = false;

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        super.onPause();
        sActiveActivityCount.decrementAndGet();
    }

    @Override
    protected void onRestoreInstanceState(@Nullable final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            mDialogBundle = savedInstanceState.getBundle("dialog_bundle");
        }
    }

    @Override
    protected void onResume() {
        // Counted before super, so isThisActivityActive already reports true while the resume is
        // in progress.
        sActiveActivityCount.incrementAndGet();
        super.onResume();
        mIsRunning = true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Runs after onResume has set mIsRunning, so setupDialog sees the activity as running.
        // With no bundle nothing is shown and the activity stays an empty window.
        if (mDialogBundle != null) {
            setupDialog(mDialogBundle);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDialogBundle != null) {
            outState.putBundle("dialog_bundle", mDialogBundle);
        }
    }
}
