/*
 * Initializing the SDK through OmotenashiBase works once after an activity is started; a second
 * initialize throws IllegalStateException, and tearDown resets the SDK for later tests.
 */
package jp.zenvanex.omotenashi;

import static org.junit.Assert.assertThrows;

import jp.zenvanex.omotenashi.unity.OmotenashiBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkSetUpTest {

    @After
    public void tearDown() {
        UnityHost.tearDownSdk();
    }

    @Test
    public void unityInitializesTheSdkOnce() {
        UnityHost.startActivity();
        final OmotenashiBase base = new OmotenashiBase();

        base.initialize();

        assertThrows(IllegalStateException.class, base::initialize);
    }
}
