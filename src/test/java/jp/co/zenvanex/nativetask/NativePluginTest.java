/*
 * Calls NativePlugin's static entry points the way Unity does, against a Robolectric activity that
 * UnityHost installs as Unity's current activity before each test. Each test compares a plugin
 * call with what Android or java.net reports directly: the auto-rotate system setting, the
 * clipboard, MAC addresses from NetworkInterface, and music audio focus recorded by
 * ShadowAudioManager.
 */
package jp.co.zenvanex.nativetask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.zenvanex.omotenashi.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * NativePlugin's static calls, as Unity makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {

    private Activity activity;

    @Before
    public void setUp() {
        // The plugin reaches the system through Unity's current activity, so the activity must be
        // installed before any NativePlugin call.
        activity = UnityHost.startActivity();
    }

    @Test
    public void accelerometerRotationReadsTheSystemSetting() {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertEquals(1, NativePlugin.GetAccelerometerRotation());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertEquals(0, NativePlugin.GetAccelerometerRotation());
    }

    @Test
    public void textGoesToTheClipboard() {
        NativePlugin.SetStringToClipboard("abc");
        // Runs the main looper briefly so the clipboard write has taken effect before the primary
        // clip is read.
        UnityHost.runFor(20);
        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void macAddressesOfThisMachinesInterfacesAreUnseparatedLowercaseHex() throws Exception {
        final Map<String, String> expected = new HashMap<>();
        final Set<String> lines = new HashSet<>();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            final byte[] mac = nif.getHardwareAddress();
            String hex = null;
            if (mac != null) {
                final StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    // Each byte becomes two lowercase hex digits with no separator; for example
                    // 0x0A gives "0a", and the byte -1 gives "ff" because masking with 0xF
                    // discards the sign-extended bits.
                    builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
                }
                hex = builder.toString();
                assertEquals(hex, NativePlugin.GetMacAddressByName(nif.getName()));
            }
            // Interfaces with no hardware address, such as loopback, are expected to map to null
            // in getMacAddress.
            expected.put(nif.getName(), hex);
            lines.add("intf name:" + nif.getName() + ", mac:" + hex);
        }
        // With no interfaces at all, the comparisons below would pass without checking anything.
        assertTrue(!expected.isEmpty());

        assertEquals(expected, NativePlugin.getMacAddress());
        // GetMacAddress returns one line per interface joined by newlines; they are compared as a
        // set because interface order is not fixed.
        assertEquals(lines, new HashSet<>(java.util.Arrays.asList(NativePlugin.GetMacAddress().split("\n"))));
        // An interface name that does not exist must give null, not an empty string.
        assertNull(NativePlugin.GetMacAddressByName("no-such-interface0"));
    }

    @Test
    public void musicFocusIsRequestedAndAbandonedOnceEach() {
        final ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));

        NativePlugin.RequestAudioFocus();
        final ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        // A second request while focus is held must not issue a new request, so the recorded
        // request stays the same object.
        NativePlugin.RequestAudioFocus();
        assertSame(request, audio.getLastAudioFocusRequest());

        NativePlugin.AbandonAudioFocus();
        // Abandoning must pass the same listener that was used in the request, otherwise the
        // system would not release the focus.
        assertSame(request.listener, audio.getLastAbandonedAudioFocusListener());
        NativePlugin.RequestAudioFocus();
        // After focus is abandoned, a new request is made again, so the held-focus state is reset
        // by AbandonAudioFocus.
        assertNotSame(request, audio.getLastAudioFocusRequest());
        NativePlugin.AbandonAudioFocus();
    }
}
