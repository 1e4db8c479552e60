/*
 * Checks the rules the push jobs build on, without starting the host. A local notification action
 * encodes its label and is told apart from the remote action, remote push JSON is read with
 * fallbacks for missing or unreadable fields, and a scheduled time survives formatting and
 * parsing.
 */
package jp.zenvanex.omotenashi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the push jobs rest on: notification actions and how push data is read.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    @Test
    public void localActionsCarryTheirLabelAndAreToldFromRemoteOnes() {
        // Each label gives its own action and the same label is read back from it, while null or
        // an unknown string is typed as Unknown.
        final String action = NotificationAction.getLocalNotificationActionWithLabel("daily.bonus");

        assertEquals("daily.bonus", NotificationAction.getLocalNotificationLabelFromAction(action));
        assertEquals(NotificationType.Type.Local, NotificationType.getNotificationTypeFromAction(action));
        assertTrue(!action.equals(NotificationAction.getLocalNotificationActionWithLabel("weekly")));
        assertEquals(NotificationType.Type.Remote,
                NotificationType.getNotificationTypeFromAction("jp.co.zenvanex.sdk.launch_from_remote_notification"));
        assertEquals(NotificationType.Type.Unknown, NotificationType.getNotificationTypeFromAction(null));
        assertEquals(NotificationType.Type.Unknown, NotificationType.getNotificationTypeFromAction("other"));
    }

    @Test
    public void remotePushDataFallsBackWhereFieldsAreMissing() throws Exception {
        // With no message object at all, the text is empty while the created time and the image
        // URL are null.
        final PushRemoteDataModel empty = new PushRemoteDataModel(new JSONObject());
        assertEquals("", empty.getMessage());
        assertNull(empty.getCreatedAt());
        assertNull(empty.getLargeImageUrl());

        // Missing or unreadable fields fall back. A missing notification_id gives "0", and an
        // unparsable created_at gives a calendar at 0 ms rather than null. Priority HIGH gives
        // null, a v2 without large_image_url gives "" unlike the null above, and a missing extra
        // gives null.
        final PushRemoteDataModel partial = new PushRemoteDataModel(new JSONObject()
                .put("message", new JSONObject().put("message", "hi").put("created_at", "yesterday"))
                .put("v2", new JSONObject().put("priority", "HIGH").put("category", "promo")));
        assertEquals("0", partial.getNotificationId());
        assertEquals(0L, partial.getCreatedAt().getTimeInMillis());
        assertNull(partial.getPriority());
        assertEquals(PushRemoteDataModel.CategoryType.PROMO, partial.getCategory());
        assertEquals("", partial.getLargeImageUrl());
        assertNull(partial.getExtra());
    }

    @Test
    public void scheduledTimesRoundTripToTheSecond() {
        // The instant ends in 000 ms, so exact equality holds even if the formatted string keeps
        // only whole seconds.
        final Calendar at = Calendar.getInstance();
        at.setTimeInMillis(1_800_000_000_000L);
        assertEquals(at.getTimeInMillis(),
                UtilDataModelHelper.getCreatedAtFromString(UtilDataModelHelper.getFormattedDate(at)).getTimeInMillis());
        // Priority value 1 maps to high, the priority that gives an alarm allowed while idle.
        assertTrue(LocalNotificationPriority.PRIORITY_FROM_VALUE(1).equals(LocalNotificationPriority.PRIORITY_HIGH));
    }
}
