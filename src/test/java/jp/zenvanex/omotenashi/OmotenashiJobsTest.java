/*
 * Exercises the tracking SDK's network jobs through both entry points, the Unity-facing
 * OmotenashiBase and the static Omotenashi API, against a local test server that records each
 * request's endpoint, headers, params and response. Each test starts an activity, points the SDK
 * at the server and initializes it through OmotenashiBase; most jobs need a prior conversion, so
 * tests call convert to send Install and wait for the stored install id. Work runs asynchronously,
 * so tests advance the main looper with UnityHost.runUntil or runFor before asserting, and
 * tearDown waits for outstanding responses before ending the SDK's set-up and closing the server.
 */
package jp.zenvanex.omotenashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.zenvanex.omotenashi.unity.OmotenashiBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServerStandIn;

/**
 * The tracking SDK's jobs as Unity (OmotenashiBase) and Java callers (Omotenashi) call them,
 * against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OmotenashiJobsTest {

    /**
     * The exact message each call needing set-up throws once the SDK has been torn down.
     */
    private static final String NOT_SET_UP = "setUp が呼ばれていません。";

    private Activity activity;
    private ApiServerStandIn server;
    /**
     * Shared by setUp and the tests so the calls made through it act on the SDK instance
     * initialized here.
     */
    private final OmotenashiBase base = new OmotenashiBase();

    @Before
    public void setUp() throws Exception {
        activity = UnityHost.startActivity();
        // startServer also writes the server's base URL into the default config, so it must run
        // before initialize reads the settings.
        server = UnityHost.startServer();
        base.initialize();
    }

    @After
    public void tearDown() {
        // Debug mode is global SDK state, so it is reset here to keep one test's setting out of
        // the next.
        Omotenashi.setDebugMode(false);
        UnityHost.finish(server);
    }

    /**
     * Returns the install id only after it has been stored, so the caller can use it at once.
     */
    private String convert(String viewerId) {
        return UnityHost.convert(base, viewerId);
    }

    /**
     * Waits until exactly one request hit this endpoint and its response has arrived, so
     * assertions see both the sent params and the reply.
     */
    private ApiServerStandIn.Request awaitOne(String endpoint) {
        UnityHost.runUntil(() -> server.requests(endpoint).size() == 1 && server.requests(endpoint).get(0).response != null);
        return server.requests(endpoint).get(0);
    }

    @Test
    public void afterTearDownTheCallsThatNeedSetUpThrow() {
        base.tearDown();

        for (Runnable call : new Runnable[] {base::getInstallId, base::getInstallIdLocal, base::deleteAppViewerId,
                base::isRequestEnabled, () -> Omotenashi.sendSession(), () -> Omotenashi.getServerUrl(),
                () -> Omotenashi.addParameter("k", "v"), Omotenashi::tearDown}) {
            // Every listed call, from either API, must fail with IllegalStateException and the
            // same not-set-up message.
            assertEquals(NOT_SET_UP, assertThrows(IllegalStateException.class, call::run).getMessage());
        }
        // Initializing again after tearDown must work, proving tearDown fully resets the set-up
        // state.
        base.initialize();
        assertEquals(Omotenashi.getSdkVersion(), base.getSdkVersion());
    }

    @Test
    public void conversionStoresTheViewerAndTheServersInstallIdOnce() throws Exception {
        final String installId = convert("viewer-1");

        final ApiServerStandIn.Request install = awaitOne("Install");
        // The id the SDK stores is the INSTALL_ID field of the server's Install response, not one
        // it generates itself.
        assertEquals(new JSONObject(install.response).optString("INSTALL_ID"), installId);
        assertEquals(installId, base.getInstallId());
        assertEquals("viewer-1", install.params.get("APP_VIEWER_ID"));
        assertEquals("Android", install.params.get("OS"));
        // Device fields are filled in by the SDK itself; only their presence is checked because
        // their values depend on the environment.
        for (String field : new String[] {"DEVICE_MODEL", "OS_VERSION", "CARRIER", "SCREEN_SIZE", "DEVICE_INFO"}) {
            assertFalse(field, install.params.get(field).isEmpty());
        }
        assertEquals("viewer-1", Omotenashi.getAppViewerId());

        // A later conversion with another viewer sends no second Install but does replace the
        // stored viewer id.
        base.sendConversion("viewer-2");
        UnityHost.runFor(300);
        assertEquals(1, server.requests("Install").size());
        assertEquals("viewer-2", Omotenashi.getAppViewerId());
    }

    @Test
    public void theInstallIdFileIsPrivateAndAnUnrelatedAppsIdIsNotTaken() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final List<Integer> modes = new ArrayList<>();
        final Context recording = new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                modes.add(mode);
                return super.getSharedPreferences(name, mode);
            }
        };
        InstallIdPreferences.setConversionCompleted(recording, "id-1");
        InstallIdPreferences.clearLocal(recording);
        // Both writing and clearing the install id must open the preferences with MODE_PRIVATE,
        // one recorded mode per call.
        assertEquals(List.of(Context.MODE_PRIVATE, Context.MODE_PRIVATE), modes);

        // Below target 24 another app's world-readable file can be read.
        app.getApplicationInfo().targetSdkVersion = 23;
        // Installs another package whose world-readable preferences hold an install id under the
        // same key, to show the SDK never reads it.
        final PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.targetSdkVersion = 23;
        other.applicationInfo.dataDir = Files.createTempDirectory("other").toString();
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).getSharedPreferences(other.packageName, Context.MODE_WORLD_READABLE)
                .edit().putString("OMOTENASHI_INSTALL_ID", "planted").commit();
        // No conversion ran in this test, so null means the planted value from the other package
        // was not picked up.
        assertNull(base.getInstallId());
    }

    @Test
    public void anEmptyViewerIdIsRefusedAndNothingIsSent() {
        // The empty viewer id is rejected synchronously; the wait that follows confirms no request
        // leaves afterwards either.
        assertThrows(InvalidParameterException.class, () -> Omotenashi.sendConversion(""));
        UnityHost.runFor(300);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void sessionIsSentAfterTheConversionWithAppAndInstallIdInItsHeader() {
        base.sendConversion("viewer-1");
        base.sendSession();

        final ApiServerStandIn.Request session = awaitOne("Session");
        // Session is queued behind the conversion, so the server sees Install first even though
        // both were called back to back.
        assertEquals(List.of("Install", "Session"), endpoints());
        // App id and options come from the SDK's config; the install id header carries the id
        // stored by the conversion.
        assertEquals("1001", session.headers.get("X-Omotenashi-App-Id"));
        assertEquals("standard", session.headers.get("X-Omotenashi-App-Options"));
        assertEquals(base.getInstallId(), session.headers.get("X-Omotenashi-Install-Id"));
        // A first attempt carries retry count "0"; resends count up from 1.
        assertEquals("0", session.headers.get("X-Omotenashi-Retry-Count"));
    }

    @Test
    public void ltvCarriesThePriceAndTheParametersAddedSinceTheLastOne() {
        convert("viewer-1");
        base.addParameter("item", "sword");
        base.sendLtv(300);
        final ApiServerStandIn.Request first = awaitOne("Ltv");
        assertEquals("300", first.params.get("PRICE"));
        assertEquals("sword", first.params.get("item"));
        // Parameters added with addParameter are cleared once an Ltv request is built, so they go
        // with only that one request.
        assertTrue(Component.getInstance().getTemporaryLtvParams().isEmpty());

        base.sendLtv(120);
        UnityHost.runUntil(() -> server.requests("Ltv").size() == 2);
        assertEquals("120", server.requests("Ltv").get(1).params.get("PRICE"));
        // The second Ltv has its own price but no "item", because the parameter was used up by the
        // first.
        assertFalse(server.requests("Ltv").get(1).params.containsKey("item"));
    }

    @Test
    public void eventSendsItsFieldsAndReportsTheOutcome() {
        convert("viewer-1");
        final List<Boolean> results = new ArrayList<>();
        // The listener receives true only when the server accepts the event.
        Omotenashi.sendEvent(2, "act", "lab", "nam", "typ", "sit", 1.5, 7, "con", results::add);
        final ApiServerStandIn.Request event = awaitOne("Event");
        UnityHost.runUntil(() -> results.size() == 1);
        assertEquals(List.of(true), results);
        assertEquals("2", event.params.get("CATEGORY"));
        assertEquals("act", event.params.get("ACTION"));
        assertEquals("lab", event.params.get("LABEL"));
        assertEquals("nam", event.params.get("NAME"));
        assertEquals("typ", event.params.get("TYPE"));
        assertEquals("sit", event.params.get("SITUATION"));
        // Numeric fields are sent as their string forms; the double 1.5 becomes "1.5" and the int
        // 7 becomes "7".
        assertEquals("1.5", event.params.get("VALUE"));
        assertEquals("7", event.params.get("LEVEL"));
        assertEquals("con", event.params.get("CONTENT"));

        // Both a server error (500) and a client error (404) must report false to the listener.
        server.failWith("Event", 500);
        // Null text fields and zero numbers are accepted without throwing.
        Omotenashi.sendEvent(2, null, null, null, null, null, 0, 0, null, results::add);
        UnityHost.runUntil(() -> results.size() == 2);
        assertEquals(List.of(true, false), results);

        server.failWith("Event", 404);
        Omotenashi.sendEvent(2, null, null, null, null, null, 0, 0, null, results::add);
        UnityHost.runUntil(() -> results.size() == 3);
        assertEquals(List.of(true, false, false), results);
    }

    @Test
    public void showAdHandsTheServersAdsToTheListener() {
        convert("viewer-1");
        final AtomicReference<AdInfo[]> received = new AtomicReference<>();
        Omotenashi.showAd("BANNER", "TOP_LEFT", 3, received::set);

        final ApiServerStandIn.Request ad = awaitOne("Ad");
        UnityHost.runUntil(() -> received.get() != null);
        // SHOW_ID is sent both in the URL query and in the form body.
        assertEquals("3", ad.query.get("SHOW_ID"));
        assertEquals("3", ad.params.get("SHOW_ID"));
        assertEquals("TOP_LEFT", ad.params.get("POSITION"));
        final AdInfo[] ads = received.get();
        // Two ads come back; the first has priority 2 and the second priority 1, each with the
        // type passed to showAd.
        assertEquals(2, ads.length);
        assertEquals(1, ads[0].getId());
        assertEquals(server.getImageUrl("banner_1.png"), ads[0].getUrl());
        // An ad's hash is the MD5 of its image URL, computed by the SDK rather than taken from the
        // server.
        assertEquals(Hash.string2MD5(server.getImageUrl("banner_1.png")), ads[0].getHash());
        assertEquals(2, ads[0].getPriority());
        assertEquals("BANNER", ads[0].getType());
        assertEquals(2, ads[1].getId());
        assertEquals(1, ads[1].getPriority());
    }

    @Test
    public void measurementAdOpensAnHttpRedirectOnly() {
        final List<String> calls = new ArrayList<>();
        // Measurement needs no conversion; the ad id goes to the server, and the reply URL is
        // opened with ACTION_VIEW before the callback runs.
        Omotenashi.measurementAd(activity, 5, () -> calls.add("called"));
        UnityHost.runUntil(() -> calls.size() == 1);
        assertEquals("5", server.requests("MeasurementAd").get(0).params.get("AD_ID"));
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://shop.standin.test/campaign/5", started.getDataString());

        // For id 6 the response arrives, yet no activity is started and the callback is not called
        // a second time.
        Omotenashi.measurementAd(activity, 6, () -> calls.add("called"));
        UnityHost.runUntil(() -> server.requests("MeasurementAd").size() == 2
                && server.requests("MeasurementAd").get(1).response != null);
        UnityHost.runFor(200);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, calls.size());
    }

    @Test
    public void storedIdsAreReadAndCleared() {
        final String installId = convert("viewer-1");

        // Deleting the local copy leaves an empty string, which makes the next conversion send
        // Install again.
        Omotenashi.deleteInstallIdLocal();
        assertEquals("", base.getInstallIdLocal());
        base.sendConversion("viewer-1");
        UnityHost.runUntil(() -> server.requests("Install").size() == 2 && !base.getInstallIdLocal().isEmpty());
        // The repeated Install returns a new id from the server, which replaces the old one.
        assertFalse(installId.equals(base.getInstallId()));

        // Deleting the install id does not touch the viewer id; only deleteAppViewerId clears it,
        // to an empty string.
        base.deleteInstallId();
        assertNull(base.getInstallId());
        assertEquals("viewer-1", Omotenashi.getAppViewerId());
        base.deleteAppViewerId();
        assertEquals("", Omotenashi.getAppViewerId());
    }

    @Test
    public void withRequestsSwitchedOffNothingIsSent() {
        // While requests are off, every job in this block must send nothing and never call its
        // listener.
        base.setRequestEnabled(false);
        assertFalse(base.isRequestEnabled());
        final List<Boolean> results = new ArrayList<>();

        base.sendConversion("viewer-1");
        base.sendSession();
        base.sendLtv(100);
        Omotenashi.sendEvent(1, "a", "b", "c", "d", "e", 1, 1, "f", results::add);
        Omotenashi.showAd("BANNER", "TOP_LEFT", 1, ads -> results.add(true));
        Omotenashi.sendUidAndToken("uid", "token", false, results::add);
        Omotenashi.sendIsEnablePush(true, false, results::add);
        Omotenashi.sendLaunchFromNotification("s", "u", null);
        // Long enough for any queued request to have reached the server had one been sent.
        UnityHost.runFor(1500);
        assertTrue(server.requests().isEmpty());
        assertTrue(results.isEmpty());

        base.setRequestEnabled(true);
        assertTrue(base.isRequestEnabled());
        // Re-enabling must let requests flow again; convert would fail its wait if the conversion
        // were still suppressed.
        convert("viewer-1");
    }

    @Test
    public void debugListenerReceivesEachRequestAndItsResponse() {
        final List<String> seen = new ArrayList<>();
        // The listener gets the header and body as JSON, the API name and the raw response text.
        Omotenashi.setDebugApiListener((header, body, apiName, response) ->
                seen.add(apiName + "|" + header.optString("X-Omotenashi-App-Id") + "|"
                        + body.optString("APP_VIEWER_ID") + "|" + response.contains("INSTALL_ID")));
        convert("viewer-1");
        UnityHost.runUntil(() -> seen.size() == 1);
        // The conversion's single request is seen with its app id, viewer id and a response
        // holding INSTALL_ID.
        assertEquals("Install|1001|viewer-1|true", seen.get(0));
    }

    @Test
    public void debugModeSelectsStagingTheDevKeysAndShowsTheToast() {
        final String installId = convert("viewer-1");
        // With the configured server URL emptied, the production URL from BuildConfig is used
        // instead.
        ConfigManager.getDefaultConfig().set("OMOTENASHI_SDK_SERVER_URL", "");
        assertEquals(BuildConfig.SERVER_URL_PROD, Omotenashi.getServerUrl());

        // The toast is posted on the main looper, so the looper must run before it can be read.
        base.setDebugMode(true);
        UnityHost.runFor(50);
        assertTrue(Omotenashi.isDebugMode());
        assertEquals("OmotenashiSDK は Debug Mode です。", ShadowToast.getTextOfLatestToast());
        assertEquals(BuildConfig.SERVER_URL_STG, Omotenashi.getServerUrl());
        // In debug mode the install id stored in normal mode is not visible; turning debug mode
        // off makes it readable again.
        assertNull(base.getInstallIdLocal());

        base.setDebugMode(false);
        assertEquals(installId, base.getInstallIdLocal());
    }

    @Test
    public void aTimedOutRequestIsResentAfterTheNextCompletedOneAtMostFiveTimes() {
        convert("viewer-1");
        // The stalled Event makes the listener receive false and leaves the request in the retry
        // queue.
        server.stall("Event", true);
        final List<Boolean> results = new ArrayList<>();
        Omotenashi.sendEvent(1, "retry", null, null, null, null, 0, 0, null, results::add);
        UnityHost.runUntil(() -> results.size() == 1 && RetryQueue.getInstance().count() == 1);
        assertEquals(List.of(false), results);
        final String uuid = server.requests("Event").get(0).headers.get("X-Omotenashi-Uuid");
        // The uuid header equals the preference's omotenashi id and is kept unchanged on every
        // resend.
        assertEquals(Component.getInstance().getPreference().getOmotenashiId(), uuid);

        for (int retry = 1; retry <= 5; retry++) {
            final int expected = retry + 1;
            // Each completed Session triggers one resend of the queued Event, with its retry count
            // raised by one and the same params.
            base.sendSession();
            UnityHost.runUntil(() -> server.requests("Event").size() == expected);
            final ApiServerStandIn.Request resent = server.requests("Event").get(retry);
            assertEquals(String.valueOf(retry), resent.headers.get("X-Omotenashi-Retry-Count"));
            assertEquals(uuid, resent.headers.get("X-Omotenashi-Uuid"));
            assertEquals("retry", resent.params.get("ACTION"));
            // After the fifth resend nothing is requeued, so the wait applies only to the first
            // four.
            if (retry < 5) {
                UnityHost.runUntil(() -> RetryQueue.getInstance().count() == 1);
            }
        }
        // After the fifth resend the queue must be empty, so the request is dropped rather than
        // kept.
        UnityHost.runFor(1300);
        assertEquals(0, RetryQueue.getInstance().count());
        base.sendSession();
        // This is the sixth Session: five from the loop plus this one.
        UnityHost.runUntil(() -> server.requests("Session").size() == 6);
        UnityHost.runFor(300);
        // One original send plus five resends; this Session triggers no seventh Event.
        assertEquals(6, server.requests("Event").size());
    }

    @Test
    public void infoReportsServerAndDensity() {
        // setUp pointed the SDK at the test server, so its base URL is the one reported.
        assertEquals(server.getBaseUrl(), Omotenashi.getServerUrl());
        assertFalse(Omotenashi.isDebugMode());

        RuntimeEnvironment.setQualifiers("xxhdpi");
        // The expected values are half of Android's 3.0 and 1.0 densities for these buckets;
        // getAdHeight scales its argument by the same factor, so 100 gives 150 and 50.
        assertEquals(1.5f, Omotenashi.getDensity(), 0.001f);
        assertEquals(150, Omotenashi.getAdHeight(100));
        RuntimeEnvironment.setQualifiers("mdpi");
        assertEquals(0.5f, Omotenashi.getDensity(), 0.001f);
        assertEquals(50, Omotenashi.getAdHeight(100));
    }

    /**
     * Endpoint names of every recorded request, in the order the server received them.
     */
    private List<String> endpoints() {
        final List<String> names = new ArrayList<>();
        for (ApiServerStandIn.Request request : server.requests()) {
            names.add(request.endpoint);
        }
        return names;
    }
}
