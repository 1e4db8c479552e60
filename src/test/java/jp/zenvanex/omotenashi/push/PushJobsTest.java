/*
 * Drives the push features end to end under Robolectric, where each test starts the host activity
 * and the API server, initialises OmotenashiBase and OmotenashiPush, and marks the app as
 * foreground before acting. Local notifications are checked through the shadow AlarmManager and
 * fired by sending their PendingIntent, while remote pushes are fed to a fresh
 * PushRemoteListerService. Outcomes are read from posted notifications, started activities and
 * services, the requests the server recorded and the XML-like messages Unity received. The dialog
 * tests share dialogController and dialogActivity with tearDown, which pauses the dialog activity.
 */
package jp.zenvanex.omotenashi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zenvanex.omotenashi.InvalidSettingException;
import jp.zenvanex.omotenashi.UnityHost;
import jp.zenvanex.omotenashi.unity.OmotenashiBase;
import jp.zenvanex.omotenashi.unity.OmotenashiPush;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServerStandIn;

/**
 * The push jobs as Unity (OmotenashiPush) and the Android host drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Pushes from this sender are handled, while a push from any other sender id is expected to be
     * dropped, as aRemotePushFromAnotherSenderIsDropped checks.
     */
    private static final String SENDER_ID = "123456789012";

    private Application app;
    private ApiServerStandIn server;
    private final OmotenashiBase base = new OmotenashiBase();
    private final OmotenashiPush push = new OmotenashiPush();

    /**
     * The activity and server come first so the SDK initialises against them, and runFor(150) then
     * runs the work that initialisation posted. Foreground is set last, so tests that need the
     * background call setForeground(false) themselves.
     */
    @Before
    public void setUp() throws Exception {
        UnityHost.startActivity();
        app = RuntimeEnvironment.getApplication();
        server = UnityHost.startServer();
        base.initialize();
        push.initialize();
        UnityHost.runFor(150);
        setForeground(true);
    }

    /**
     * Pauses the dialog activity only when a dialog test built one, then hands the server to
     * UnityHost.finish.
     */
    @After
    public void tearDown() {
        if (dialogController != null) {
            dialogController.pause();
        }
        UnityHost.finish(server);
    }

    /**
     * Replaces the shadow ActivityManager's process list with one entry for this package, with
     * importance FOREGROUND or CACHED. The tests expect a push to go to Unity under FOREGROUND and
     * to the notification bar under CACHED.
     */
    private void setForeground(boolean foreground) {
        final ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[] {app.getPackageName()});
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    private void convert() {
        UnityHost.convert(base, "viewer-1");
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The alarm of the local notification with this id goes off. */
    private void fire(int notificationId) throws Exception {
        // Finds the alarm by the notification id inside the JSON stored under LOCAL_DATA_KEY in
        // its saved intent. Sending the PendingIntent stands for the alarm going off whatever its
        // trigger time, and runFor(50) lets the resulting work run. With no matching alarm it
        // fails with an AssertionError naming the id.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            final JSONObject json = new JSONObject(shadowOf(alarm.operation).getSavedIntent().getStringExtra("LOCAL_DATA_KEY"));
            if (json.getInt(PushLocalDataModel.LOCAL_DATA_KEY_NOTIFICATION_ID) == notificationId) {
                alarm.operation.send();
                UnityHost.runFor(50);
                return;
            }
        }
        throw new AssertionError("no alarm for " + notificationId);
    }

    /**
     * This gives null when no notification with this id is posted, which the tests use to check
     * that a push went to Unity or was removed after launch.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Returns the text between the first <tag> and </tag> pair, non-greedy so a later pair is not
     * swallowed. It gives null when the tag is missing, and also when the value spans lines, since
     * the dot matches no line break; for example xml("<id>21</id>", "id") gives 21.
     */
    private static String xml(String message, String tag) {
        final Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Asserts exactly one message and returns it, with the list itself as the failure text so a
     * duplicate or missing callback shows what did arrive.
     */
    private static String only(List<String> messages) {
        assertEquals(messages.toString(), 1, messages.size());
        return messages.get(0);
    }

    /**
     * Builds the data bundle of a remote push, where "message" holds JSON with message id msg-7,
     * the notification id and the text, and "extra" carries app data. "v2" is added only when a
     * large image URL is given, and the tests expect Unity to see the notification id, not msg-7,
     * as its id.
     */
    private Bundle remotePush(String notificationId, String largeImageUrl) throws Exception {
        final Bundle data = new Bundle();
        data.putString("message", new JSONObject().put("id", "msg-7").put("notification_id", notificationId)
                .put("message", "Hello from push").put("created_at", "2026-12-01T10:00:00+0900").toString());
        if (largeImageUrl != null) {
            data.putString("v2", new JSONObject().put("large_image_url", largeImageUrl).toString());
        }
        data.putString("extra", new JSONObject().put("stage", "3").toString());
        return data;
    }

    /**
     * Builds and creates a new service on each call, so each push is handled by a fresh listener.
     */
    private PushRemoteListerService listener() {
        return Robolectric.buildService(PushRemoteListerService.class).create().get();
    }

    @Test
    public void localNotificationsAreScheduledReplacedAndCancelled() throws Exception {
        // The time is in epoch seconds, one hour ahead, so the alarm is expected at at * 1000
        // milliseconds.
        final long at = System.currentTimeMillis() / 1000 + 3600;
        push.scheduleLocalNotification("Come back", at, "daily", LocalNotificationPriority.PRIORITY_VALUE_HIGH, 11);

        assertEquals(1, alarms().size());
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        // HIGH priority gives an alarm allowed while idle, and the NORMAL reschedule below turns
        // that off.
        assertTrue(alarm.isAllowWhileIdle());
        assertEquals(at * 1000, alarm.triggerAtTime);
        final JSONObject json = new JSONObject(shadowOf(alarm.operation).getSavedIntent().getStringExtra("LOCAL_DATA_KEY"));
        assertEquals("Come back", json.getString(PushLocalDataModel.LOCAL_DATA_KEY_MESSAGE));
        assertEquals("daily", json.getString(PushLocalDataModel.LOCAL_DATA_KEY_LABEL));
        assertEquals(11, json.getInt(PushLocalDataModel.LOCAL_DATA_KEY_NOTIFICATION_ID));

        // Reusing id 11 replaces the first alarm rather than adding one, so the count stays 1,
        // while the new id 12 adds a second alarm.
        push.scheduleLocalNotification("Again", at + 60, "daily", LocalNotificationPriority.PRIORITY_VALUE_NORMAL, 11);
        assertEquals(1, alarms().size());
        assertFalse(alarms().get(0).isAllowWhileIdle());
        push.scheduleLocalNotification("Other", at, "weekly", LocalNotificationPriority.PRIORITY_VALUE_NORMAL, 12);
        assertEquals(2, alarms().size());

        // Cancelling by label removes only the daily alarm and leaves weekly, and cancelAll then
        // clears both weekly and the new monthly one.
        push.cancelLocalNotification("daily");
        assertEquals(1, alarms().size());
        push.scheduleLocalNotification("Third", at, "monthly", LocalNotificationPriority.PRIORITY_VALUE_NORMAL, 13);
        push.cancelAllLocalNotification();
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void aLocalNotificationInTheForegroundGoesToUnity() throws Exception {
        // This is a fixed epoch second, and because fire sends the alarm at once its trigger time
        // does not matter. It comes back as the scheduled field, formatted in local time from
        // 1_800_000_000_000 milliseconds.
        push.scheduleLocalNotification("Come back", 1_800_000_000L, "daily", LocalNotificationPriority.PRIORITY_VALUE_NORMAL, 11);
        fire(11);

        final String message = only(UnityHost.messages("CallbackOnReceivedLocalNotificationInForeground"));
        assertEquals("daily", xml(message, "label"));
        assertEquals("Come back", xml(message, "message"));
        assertFalse(xml(message, "scheduleId").isEmpty());
        assertEquals(android.text.format.DateFormat.format("yyyy-MM-dd'T'HH:mm:ss", 1_800_000_000_000L).toString(),
                xml(message, "scheduled"));
        // In the foreground the notification goes only to Unity, so nothing is posted under id 11.
        assertNull(notification(11));
    }

    @Test
    public void aLocalNotificationInTheBackgroundIsPostedWithTheDialog() throws Exception {
        setForeground(false);
        push.scheduleLocalNotification("Come back", 1_800_000_000L, "daily", LocalNotificationPriority.PRIORITY_VALUE_NORMAL, 11);
        fire(11);

        assertTrue(UnityHost.messages("CallbackOnReceivedLocalNotificationInForeground").isEmpty());
        assertEquals("Come back", notification(11).extras.getString(Notification.EXTRA_TEXT));
        // getNextStartedActivity takes the intent off the queue, so the assertNull at the end sees
        // only activities started after this point.
        final Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(PushNotificationDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Come back", dialog.getBundleExtra("dialog_bundle").getString("dialog_message"));

        // With the dialog turned off the notification is still posted, but no dialog activity is
        // expected to start.
        push.setEnableNotificationDialog(false);
        push.scheduleLocalNotification("Later", 1_800_000_000L, "weekly", LocalNotificationPriority.PRIORITY_VALUE_NORMAL, 12);
        fire(12);
        assertNotNull(notification(12));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRemotePushFromAnotherSenderIsDropped() throws Exception {
        // The background is set so that a handled push would post a notification, but with sender
        // 999 neither a Unity message nor notification 21 should appear.
        setForeground(false);
        listener().onMessageReceived("999", remotePush("21", null));
        UnityHost.runFor(50);
        assertTrue(UnityHost.messages("CallbackOnReceivedPushNotificationInForeground").isEmpty());
        assertNull(notification(21));
    }

    @Test
    public void aRemotePushInTheForegroundGoesToUnity() throws Exception {
        listener().onMessageReceived(SENDER_ID, remotePush("21", null));
        UnityHost.runFor(50);

        final String message = only(UnityHost.messages("CallbackOnReceivedPushNotificationInForeground"));
        assertEquals("21", xml(message, "id"));
        assertEquals("Hello from push", xml(message, "message"));
        // The extra value arrives as JSON text, so parsing it gives back stage=3.
        assertEquals("3", new JSONObject(xml(message, "extra")).getString("stage"));
        assertNull(notification(21));
    }

    @Test
    public void aRemotePushInTheBackgroundIsPostedWithItsPictureOrText() throws Exception {
        setForeground(false);
        push.setEnableNotificationDialog(false);
        // runUntil waits for notification 21 rather than a fixed time, because it is posted with
        // the picture from the server's URL.
        listener().onMessageReceived(SENDER_ID, remotePush("21", server.getImageUrl("large_image.png")));
        UnityHost.runUntil(() -> notification(21) != null);
        assertEquals("android.app.Notification$BigPictureStyle", notification(21).extras.getString(Notification.EXTRA_TEMPLATE));

        // Without a large image the text style is used, with the message as its text.
        listener().onMessageReceived(SENDER_ID, remotePush("22", null));
        UnityHost.runFor(50);
        assertEquals("android.app.Notification$BigTextStyle", notification(22).extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Hello from push", notification(22).extras.getString(Notification.EXTRA_TEXT));
        // No dialog is expected for the two pushes above, since the dialog was off.
        assertNull(shadowOf(app).getNextStartedActivity());

        push.setEnableNotificationDialog(true);
        listener().onMessageReceived(SENDER_ID, remotePush("23", null));
        UnityHost.runFor(50);
        assertEquals(PushNotificationDialogActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A notification id that is not a number, abc, is expected to start no dialog even with
        // the dialog on again. The dialog for 23 was already taken off the queue above.
        listener().onMessageReceived(SENDER_ID, remotePush("abc", null));
        UnityHost.runFor(50);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Taps the notification: its content intent starts AppLauncherActivity, which opens Unity's activity. */
    private void tap(Notification notification) {
        // The content intent's saved intent is replayed into AppLauncherActivity, and setup runs
        // it through create, start and resume, after which it must already be finishing. The
        // intent it started is resolved through the package manager, so the check passes however
        // that intent names UnityPlayerActivity.
        final Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        final ActivityController<AppLauncherActivity> launcher =
                Robolectric.buildActivity(AppLauncherActivity.class, intent).setup();
        assertTrue(launcher.get().isFinishing());
        final Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), app.getPackageManager().resolveActivity(launched, 0).activityInfo.name);
    }

    @Test
    public void launchFromARemoteNotificationIsReportedRemovedAndSent() throws Exception {
        // Conversion happens first; the app is then sent to the background and the dialog turned
        // off, so the push is posted as notification 21 and can be tapped.
        convert();
        setForeground(false);
        push.setEnableNotificationDialog(false);
        listener().onMessageReceived(SENDER_ID, remotePush("21", null));
        UnityHost.runFor(50);
        tap(notification(21));

        // Initialising push again after the tap is what this test relies on to report the launch.
        // It then expects one PushLaunch request carrying msg-7 and the text, one Unity callback,
        // and notification 21 removed.
        push.initialize();
        UnityHost.runUntil(() -> server.requests("PushLaunch").size() == 1);
        final String message = only(UnityHost.messages("CallbackOnLaunchFromPushNotification"));
        assertEquals("21", xml(message, "id"));
        assertEquals("Hello from push", xml(message, "message"));
        assertNull(notification(21));
        assertEquals("msg-7", server.requests("PushLaunch").get(0).params.get("SCOPE"));
        assertEquals("Hello from push", server.requests("PushLaunch").get(0).params.get("ACTION_URL"));
    }

    @Test
    public void launchFromALocalNotificationIsReportedOnFocus() throws Exception {
        setForeground(false);
        push.setEnableNotificationDialog(false);
        push.scheduleLocalNotification("Come back", 1_800_000_000L, "daily", LocalNotificationPriority.PRIORITY_VALUE_NORMAL, 11);
        fire(11);
        tap(notification(11));

        // A local notification's launch is reported on focus, and the second focus must not report
        // it again, so the count stays 1.
        push.focus();
        UnityHost.runFor(150);
        final String message = only(UnityHost.messages("CallbackOnLaunchFromLocalNotification"));
        assertEquals("daily", xml(message, "label"));
        assertEquals("Come back", xml(message, "message"));
        assertNull(notification(11));
        push.focus();
        UnityHost.runFor(150);
        assertEquals(1, UnityHost.messages("CallbackOnLaunchFromLocalNotification").size());
    }

    @Test
    public void startPushRegistersOnceAnInstallIdExistsAndSendsTheToken() throws Exception {
        // Before conversion, startPush must start no registration service even after 1500 ms. Once
        // convert has run, the service is expected within 1100 ms.
        push.startPush("JP");
        UnityHost.runFor(1500);
        assertNull(shadowOf(app).getNextStartedService());

        convert();
        UnityHost.runFor(1100);
        final Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PushRemoteRegistrationIntentService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service's work at once on this thread, so registration is done
        // before the checks below.
        Robolectric.buildIntentService(PushRemoteRegistrationIntentService.class, service).handleIntent();

        // The token asked of InstanceID for the same sender and scope is what the test expects to
        // be stored as the registration id and sent in a PushToken request with the country JP.
        final String token = InstanceID.getInstance(app).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(token, Push.getRegistrationId(app));
        UnityHost.runUntil(() -> server.requests("PushToken").size() == 1);
        assertEquals(token, server.requests("PushToken").get(0).params.get("UID"));
        assertEquals("JP", server.requests("PushToken").get(0).params.get("TOKEN"));
    }

    /**
     * Builds the dialog activity's intent by hand: the title, the message, the app_icon drawable
     * looked up by name, and launch extras from a remote data model whose message id is msg-7.
     * setup brings the activity to resumed, and runFor(20) lets the dialog show before the latest
     * dialog is returned. The controller and activity are kept in fields for the tests and for
     * tearDown.
     */
    private Dialog showDialog() throws Exception {
        final Bundle launchExtras = AppLaunchIntentFactory.createBundleExtra(
                new PushRemoteDataModel(new JSONObject().put("message", new JSONObject().put("id", "msg-7"))));
        final Bundle bundle = new Bundle();
        bundle.putString(PushNotificationDialogFragment.BUNDLE_KEY_TITLE, "Sevens");
        bundle.putString(PushNotificationDialogFragment.BUNDLE_KEY_MESSAGE, "Hello from push");
        bundle.putInt(PushNotificationDialogFragment.BUNDLE_KEY_ICON_ID,
                PushInternal.getIdentifier(app, "app_icon", "drawable"));
        bundle.putBundle(PushNotificationDialogFragment.BUNDLE_KEY_LAUNCH_EXTRA_BUNDLE, launchExtras);
        final Intent intent = new Intent(app, PushNotificationDialogActivity.class)
                .putExtra(PushNotificationDialogActivity.INTENT_EXTRA_DIALOG_BUNDLE, bundle);
        dialogController = Robolectric.buildActivity(PushNotificationDialogActivity.class, intent).setup();
        dialogActivity = dialogController.get();
        UnityHost.runFor(20);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Only showDialog sets this, and tearDown pauses it when it is not null.
     */
    private ActivityController<PushNotificationDialogActivity> dialogController;
    private Activity dialogActivity;

    /**
     * Looks a view up by resource name through PushInternal.getIdentifier. Because the cast to T
     * is unchecked, a wrong type fails at the caller's own cast.
     */
    private <T> T view(Dialog dialog, String name) {
        return (T) dialog.findViewById(PushInternal.getIdentifier(app, name, "id"));
    }

    @Test
    public void theDialogShowsThePushAndItsPositiveButtonLaunchesTheApp() throws Exception {
        final Dialog dialog = showDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sevens", ((TextView) view(dialog, "jp_co_zenvanex_sdk_notification_popup_name")).getText().toString());
        assertEquals("Hello from push", ((TextView) view(dialog, "jp_co_zenvanex_sdk_notification_popup_text")).getText().toString());
        assertNotNull(((ImageView) view(dialog, "jp_co_zenvanex_sdk_notification_popup_icon")).getDrawable());

        ((android.view.View) view(dialog, "jp_co_zenvanex_sdk_notification_popup_button_positive")).performClick();
        // The positive button is expected to start AppLauncherActivity with the remote-launch
        // action and the id msg-7 taken from the launch extras, and to finish the dialog activity.
        final Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("jp.co.zenvanex.sdk.launch_from_remote_notification", launch.getStringExtra("action"));
        assertEquals("msg-7", launch.getStringExtra("id"));
        assertTrue(dialogActivity.isFinishing());
    }

    @Test
    public void theDialogsNegativeButtonAndBackFinish() throws Exception {
        Dialog dialog = showDialog();
        ((android.view.View) view(dialog, "jp_co_zenvanex_sdk_notification_popup_button_negative")).performClick();
        assertTrue(dialogActivity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The first activity is paused before a second is built, and dialogActivity then points at
        // the new one, so the back-key check applies to the second dialog.
        dialogController.pause();
        dialog = showDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialogActivity.isFinishing());
    }

    @Test
    public void notificationSettingIsStoredSentAndReported() {
        convert();
        // Turning notifications off should store false, send IS_ENABLE_PUSH=0 and report result 1
        // to Unity.
        push.setNotificationsEnabled(false);
        UnityHost.runUntil(() -> UnityHost.messages("CallbackOnNotificationEnableChanged").size() == 1);
        assertFalse(push.isNotificationsEnabled());
        assertEquals("0", server.requests("PushEnable").get(0).params.get("IS_ENABLE_PUSH"));
        assertEquals("1", xml(UnityHost.messages("CallbackOnNotificationEnableChanged").get(0), "result"));

        // With the server failing PushEnable with a 500, the request is still sent with
        // IS_ENABLE_PUSH=1, but Unity is expected to get result 0.
        server.failWith("PushEnable", 500);
        push.sendIsEnablePush(true);
        UnityHost.runUntil(() -> UnityHost.messages("CallbackOnNotificationEnableChanged").size() == 2);
        assertEquals("1", server.requests("PushEnable").get(1).params.get("IS_ENABLE_PUSH"));
        assertEquals("0", xml(UnityHost.messages("CallbackOnNotificationEnableChanged").get(1), "result"));
    }

    @Test
    public void countryIsSentOnlyWithARegistrationId() {
        convert();
        // No registration id is stored yet, so after 300 ms neither a PushToken request nor a
        // callback is expected. Storing reg-1 through UtilUserPrefs then lets the second call send
        // it.
        push.updateCountry("US");
        UnityHost.runFor(300);
        assertTrue(server.requests("PushToken").isEmpty());
        assertTrue(UnityHost.messages("CallbackOnNotificationCountryChanged").isEmpty());

        new UtilUserPrefs(app).setRegistrationId("reg-1");
        push.updateCountry("US");
        UnityHost.runUntil(() -> UnityHost.messages("CallbackOnNotificationCountryChanged").size() == 1);
        assertEquals("reg-1", server.requests("PushToken").get(0).params.get("UID"));
        assertEquals("US", server.requests("PushToken").get(0).params.get("TOKEN"));
        assertEquals("1", xml(UnityHost.messages("CallbackOnNotificationCountryChanged").get(0), "result"));
    }

    @Test
    public void sandboxFlagAndUidTokenReachTheServer() {
        convert();
        // The sandbox flag set first is expected in the PushToken request as IS_SANDBOX=1.
        push.setIsPushSandbox(true);
        push.sendUidAndToken("uid-1", "token-1");
        UnityHost.runUntil(() -> server.requests("PushToken").size() == 1);
        assertEquals("uid-1", server.requests("PushToken").get(0).params.get("UID"));
        assertEquals("token-1", server.requests("PushToken").get(0).params.get("TOKEN"));
        assertEquals("1", server.requests("PushToken").get(0).params.get("IS_SANDBOX"));
    }

    @Test
    public void aMissingLaunchActivityOrAMalformedSenderIdIsNamed() throws Exception {
        // Edits the package's metadata in place, so the next ConfigModel reads these values.
        final ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The test expects this value to be rejected with an InvalidSettingException naming the
        // key. The value stays set when the launch activity is removed below, yet that second
        // message must still name OMOTENASHI_PUSH_LAUNCH_ACTIVITY.
        info.metaData.putString("OMOTENASHI_PUSH_SENDER_ID", "123456789012");
        assertTrue(assertThrows(InvalidSettingException.class, () -> new ConfigModel(app)).getMessage()
                .contains("OMOTENASHI_PUSH_SENDER_ID"));
        info.metaData.remove("OMOTENASHI_PUSH_LAUNCH_ACTIVITY");
        assertTrue(assertThrows(InvalidSettingException.class, () -> new ConfigModel(app)).getMessage()
                .contains("OMOTENASHI_PUSH_LAUNCH_ACTIVITY"));
    }
}
