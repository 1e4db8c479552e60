package jp.zenvanex.omotenashi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.zenvanex.omotenashi.unity.OmotenashiBase;

import org.robolectric.Robolectric;

import standin.ApiServerStandIn;

/**
 * Plays Unity's part for the tests: the activity Unity runs in, the main looper it leaves running,
 * and the API server stand-in the SDK is pointed at.
 */
public final class UnityHost {

    private UnityHost() {
    }

    /** Builds and resumes an activity and makes it Unity's current activity. */
    public static Activity startActivity() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
        return activity;
    }

    /** Starts the API server stand-in and points the SDK at it. */
    public static ApiServerStandIn startServer() throws IOException {
        final ApiServerStandIn server = ApiServerStandIn.start();
        ConfigManager.getDefaultConfig().set("OMOTENASHI_SDK_SERVER_URL", server.getBaseUrl());
        return server;
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 10 s. */
    public static void runUntil(BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for about this long, for checks that something does not happen. */
    public static void runFor(long millis) {
        final long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(10);
        }
    }

    /** The messages Unity received for this method, their texts oldest first. */
    public static List<String> messages(String method) {
        final List<String> texts = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[1].equals(method)) {
                    texts.add(message[2]);
                }
            }
        }
        return texts;
    }

    /** Sends the conversion as Unity does and waits until the install id is stored; returns it. */
    public static String convert(OmotenashiBase base, String viewerId) {
        base.sendConversion(viewerId);
        runUntil(() -> base.getInstallIdLocal() != null && !base.getInstallIdLocal().isEmpty());
        return base.getInstallIdLocal();
    }

    /** Lets the requests under way finish, then ends the SDK's set-up and stops the server. */
    public static void finish(ApiServerStandIn server) {
        try {
            runUntil(() -> server.requests().stream().allMatch(request -> request.response != null));
            runFor(100);
        } finally {
            tearDownSdk();
            server.close();
        }
    }

    /** Ends the SDK's set-up if a test left it set up. */
    public static void tearDownSdk() {
        if (Component.isInitialized()) {
            Omotenashi.tearDown();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
