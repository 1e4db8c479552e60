/*
 * Checks the rules the SDK's requests rest on, without a server: the UTF-8 form encoding of
 * request bodies and its survival through a JSON round trip, reading of the app id and options
 * from config, and parsing of the ad list JSON into AdInfo. tearDown ends any SDK set-up a test
 * started.
 */
package jp.zenvanex.omotenashi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the SDK's requests rest on: form encoding, settings and ad parsing.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @After
    public void tearDown() {
        UnityHost.tearDownSdk();
    }

    @Test
    public void formBodyIsUtf8FormEncodedAndSurvivesTheRetryQueuesJson() {
        final UrlEncodedApiRequestBody body = new UrlEncodedApiRequestBody.Builder()
                .addParam("NAME", "a&b=c 日本")
                .addParam("EMPTY", null)
                .build();
        // "&" becomes %26, "=" becomes %3D, a space becomes "+", each of the two non-ASCII
        // characters becomes three percent-encoded UTF-8 bytes, and a null value becomes an empty
        // value after "=".
        final byte[] expected = "NAME=a%26b%3Dc+%E6%97%A5%E6%9C%AC&EMPTY=".getBytes(StandardCharsets.US_ASCII);

        assertArrayEquals(expected, body.getBytes());
        // Rebuilding a body from its JSON form, as retry storage does, must give byte-for-byte the
        // same encoding.
        assertArrayEquals(expected, new UrlEncodedApiRequestBody(body.getJSONObject().toString()).getBytes());
    }

    @Test
    public void theManifestWinsOverSetAndPrefixesAreStripped() {
        Omotenashi.setUp(RuntimeEnvironment.getApplication());
        final Config config = ConfigManager.getDefaultConfig();
        config.set("OMOTENASHI_SDK_APP_ID", "appid_9");
        config.set("SOME_OTHER_KEY", "value");

        // The app id set here is ignored; the reader still returns "1001".
        assertEquals("1001", new ConfigReader(config).getAppId());
        assertEquals("standard", new ConfigReader(config).getAppOptions());
        assertEquals("value", config.get("SOME_OTHER_KEY"));
        assertNull(config.get("NO_SUCH_KEY"));
    }

    @Test
    public void adsNeedIdAndImageAndDefaultToPriorityOne() {
        // An ad without priority gets 1, and its hash is the MD5 of its image_url.
        final AdInfo[] ads = AdInfo.buildFromJsonString("[{\"id\":4,\"image_url\":\"u\"}]", "ICON");
        assertEquals(1, ads[0].getPriority());
        assertEquals(Hash.string2MD5("u"), ads[0].getHash());
        // One entry lacking image_url makes the whole result null rather than dropping just that
        // entry.
        assertNull(AdInfo.buildFromJsonString("[{\"id\":4,\"image_url\":\"u\"},{\"id\":5}]", "ICON"));
        // A JSON object instead of an array also yields null.
        assertNull(AdInfo.buildFromJsonString("{\"error\":\"x\"}", "ICON"));
    }
}
