/*
 * Links the push API and Unity in both directions. Methods called from Unity capture
 * UnityPlayer.currentActivity and run the matching static Push method with its application context
 * on the UI thread; two getters instead answer right away on the caller's thread. As the
 * PushCallback registered in initialize, this class turns notification and result events into a
 * small XML string with a cypush root. It sends that string with UnitySendMessage to a named
 * method on the OmotePlugin game object. Receipts in the background send nothing.
 */
package jp.zenvanex.omotenashi.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.zenvanex.omotenashi.push.LocalNotificationPriority;
import jp.zenvanex.omotenashi.push.Push;
import jp.zenvanex.omotenashi.push.PushCallback;
import jp.zenvanex.omotenashi.push.PushLocalDataModel;
import jp.zenvanex.omotenashi.push.PushRemoteDataModel;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class OmotenashiPush implements PushCallback {

    /**
     * UnitySendMessage finds its target by name, so this object name and the method names below
     * must match the Unity scene and script exactly.
     */
    private static final String SEND_GAME_OBJECT = "OmotePlugin";
    private static final String CALLBACK_METHOD_LAUNCH_PUSH = "CallbackOnLaunchFromPushNotification";
    private static final String CALLBACK_METHOD_LAUNCH_LOCAL = "CallbackOnLaunchFromLocalNotification";
    private static final String CALLBACK_METHOD_RECEIVED_PUSH_RECEIVED_FOREGROUND =
            "CallbackOnReceivedPushNotificationInForeground";
    private static final String CALLBACK_METHOD_RECEIVED_PUSH_RECEIVED_BACKGROUND =
            "CallbackOnReceivedPushNotificationInBackground";
    private static final String CALLBACK_METHOD_RECEIVED_LOCAL_RECEIVED_FOREGROUND =
            "CallbackOnReceivedLocalNotificationInForeground";
    private static final String CALLBACK_METHOD_RECEIVED_LOCAL_RECEIVED_BACKGROUND =
            "CallbackOnReceivedLocalNotificationInBackground";
    private static final String CALLBACK_METHOD_NOTIFICATION_COUNTRY_CHANGED =
            "CallbackOnNotificationCountryChanged";
    private static final String CALLBACK_METHOD_NOTIFICATION_ENABLE_CHANGED =
            "CallbackOnNotificationEnableChanged";


    /**
     * Builds a "cypush" XML string with one child element per map entry.<br>
     *
     * @param mapData element names and their text values
     * @return the XML string, or null on failure
     */
    private String createXmlDocument(Map<String, String> mapData) {

        // Children are added in HashMap order, so their order is not fixed; map keys become
        // element names and must be valid XML names. Any parser or transformer failure returns
        // null, which the callers pass on to Unity as is.
        DocumentBuilder builder;

        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        } catch (ParserConfigurationException e) {
            return null;
        }
        Document document = builder.newDocument();
        Element cypush = document.createElement("cypush");
        document.appendChild(cypush);
        for (Map.Entry<String,String> data : mapData.entrySet() ) {
            Element item = document.createElement(data.getKey());
            // The values are text nodes, so the serializer escapes characters such as < and &
            // instead of letting them break the markup.
            Text text = document.createTextNode(data.getValue());
            item.appendChild(text);
            cypush.appendChild(item);
        }
        StringWriter writer = new StringWriter();
        Transformer transformer;
        try {
            // An identity transformer with default settings, so the output starts with an XML
            // declaration. For example, {id: "a", message: "b"} becomes the declaration followed
            // by <cypush><id>a</id><message>b</message></cypush>, with the two children in either
            // order.
            transformer = TransformerFactory.newInstance().newTransformer();
        } catch (TransformerConfigurationException e) {
            return null;
        }
        try {
            transformer.transform(new DOMSource(document), new StreamResult(writer));
        } catch (TransformerException e) {
            return null;
        }
        return writer.toString();
    }

    public void startPush(@NonNull final String countryCode) {
        final Activity activity = UnityPlayer.currentActivity;
        // runOnUiThread runs the task at once if already on the UI thread and posts it otherwise.
        // The Handler used in sendUidAndToken and sendIsEnablePush always queues it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Push.startPush(activity.getApplicationContext(), countryCode);
            }
        });
    }

    public void sendUidAndToken(@NonNull final String uid, @NonNull final String token) {
        final Activity activity = UnityPlayer.currentActivity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Push.sendUidAndToken(activity.getApplicationContext(), uid, token);

            }
        });
    }

    public void initialize() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback is registered before processIntent in the same UI-thread task, so
                // any callback that the processing fires already targets this object.
                Push.initialize(activity.getApplicationContext(), OmotenashiPush.this);
                Push.processIntent(activity.getApplicationContext());
            }
        });
    }

    public boolean isEnableNotificationDialog() {
        final Activity activity = UnityPlayer.currentActivity;
        // Synchronous, and passes the Activity itself rather than its application context.
        return Push.isEnableNotificationDialog(activity);

    }

    public void setEnableNotificationDialog(final boolean enable) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Push.setEnableNotificationDialog(activity.getApplicationContext(), enable);

            }
        });
    }

    public boolean isNotificationsEnabled() {
        final Activity activity = UnityPlayer.currentActivity;
        // Answers right away on the caller's thread and does not wait for queued setters such as
        // setNotificationsEnabled.
        return Push.isRemoteNotificationEnabled(activity.getApplicationContext());
    }

    public void setNotificationsEnabled(final boolean enable) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Push.setNotificationsEnabled(activity.getApplicationContext(), enable);
            }
        });
    }

    public void setIsPushSandbox(final boolean isPushSandbox) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Push.setIsPushSandbox(activity.getApplicationContext(), isPushSandbox);
            }
        });
    }

    public void focus() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Repeats only the intent processing from initialize, without registering the
                // callback again.
                Push.processIntent(activity.getApplicationContext());
            }
        });
    }

    public void updateCountry(@NonNull final String countryCode) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Push.updateCountry(activity.getApplicationContext(), countryCode);
            }
        });
    }

    public void scheduleLocalNotification(@NonNull final String msg, final long unixTime, @NonNull final String id, @LocalNotificationPriority.Priority final int priority, final int scheduleId) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Calendar oCalendar = Calendar.getInstance();
                // unixTime is in seconds and is scaled to milliseconds in long arithmetic, so it
                // cannot overflow int. For example, 60 becomes 60,000 ms.
                oCalendar.setTimeInMillis(unixTime * 1000);
                // The int priority from Unity is turned into the typed priority with
                // PRIORITY_FROM_VALUE before scheduling.
                Push.scheduleLocalNotification(activity.getApplicationContext(),msg,oCalendar,id, LocalNotificationPriority.PRIORITY_FROM_VALUE(priority),scheduleId);
            }
        });
    }

    public void cancelLocalNotification(@NonNull final String id) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Push.cancelLocalNotification(activity.getApplicationContext(), id);
            }
        });
    }

    public void cancelAllLocalNotification() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Push.cancelAllLocalNotification(activity.getApplicationContext());
            }
        });
    }

    public void sendIsEnablePush(final boolean isEnable) {
        final Activity activity = UnityPlayer.currentActivity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Push.sendIsEnablePush(activity.getApplicationContext(), isEnable);

            }
        });
    }


    /**
     * Nothing is sent to Unity for a remote notification received in the background.
     */
    @Override
    public void onRemoteNotificationReceivedInBackground(@NonNull PushRemoteDataModel model) {
        // no operation
    }

    @Override
    public void onRemoteNotificationReceivedInForeground(@NonNull PushRemoteDataModel model) {
        // id and message are always put in. extra is added only when it is present, so Unity finds
        // no extra element rather than an empty one.
        Map<String, String> mapData = new HashMap<>();
        // id
        mapData.put("id", model.getNotificationId());
        // message
        mapData.put("message", model.getMessage());
        // extra
        if (model.getExtra() != null)
            mapData.put("extra", model.getExtra().toString());

        UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT, CALLBACK_METHOD_RECEIVED_PUSH_RECEIVED_FOREGROUND, createXmlDocument(mapData));
    }

    @Override
    public void onLaunchFromRemotePushNotification(@NonNull PushRemoteDataModel model, @NonNull JSONObject params) {
        Map<String, String> mapData = new HashMap<>();
        // id
        mapData.put("id", model.getNotificationId());
        // message
        mapData.put("message", model.getMessage());
        // extra
        if (model.getExtra() != null)
            mapData.put("extra", model.getExtra().toString());

        // The params argument is not forwarded; Unity gets the same payload shape as the
        // foreground case, only through another method name.
        UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT, CALLBACK_METHOD_LAUNCH_PUSH, createXmlDocument(mapData));
    }

    @Override
    public void onLocalNotificationReceivedInBackground(@NonNull PushLocalDataModel model) {
        // no operation
    }

    @Override
    public void onLocalNotificationReceivedInForeground(@NonNull PushLocalDataModel model) {
        // The schedule time is formatted in the device's local time zone, with a 24-hour clock and
        // no zone offset.
        String localDate = android.text.format.DateFormat.format("yyyy-MM-dd'T'HH:mm:ss", model.getScheduledAt()).toString();
        Map<String, String> mapData = new HashMap<>();
        mapData.put("scheduleId", model.getScheduledId());
        // Local payloads have no id element; the model's getId() goes under label, and
        // getScheduledId() goes under scheduleId.
        mapData.put("label", model.getId());
        mapData.put("scheduled", localDate);
        mapData.put("message", model.getMessage());

        UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT, CALLBACK_METHOD_RECEIVED_LOCAL_RECEIVED_FOREGROUND, createXmlDocument(mapData));
    }

    @Override
    public void onLaunchFromLocalNotification(@NonNull PushLocalDataModel model) {
        String localDate = android.text.format.DateFormat.format("yyyy-MM-dd'T'HH:mm:ss", model.getScheduledAt()).toString();
        Map<String, String> mapData = new HashMap<>();
        mapData.put("scheduleId", model.getScheduledId());
        mapData.put("label", model.getId());
        mapData.put("scheduled", localDate);
        mapData.put("message", model.getMessage());

        // Same payload as the foreground local case; only the target method differs.
        UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT, CALLBACK_METHOD_LAUNCH_LOCAL, createXmlDocument(mapData));
    }

    @Override
    public void onNotificationCountryChanged(@NonNull PushCallback.Result result) {
        Map<String, String> mapData = new HashMap<>();
        // The result is sent as the text of its numeric value.
        mapData.put ("result", String.valueOf(result.getResultValue()));
        UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT, CALLBACK_METHOD_NOTIFICATION_COUNTRY_CHANGED, createXmlDocument(mapData));
    }

    @Override
    public void onNotificationEnableChanged(@NonNull PushCallback.Result result) {
        Map<String, String> mapData = new HashMap<>();
        mapData.put ("result", String.valueOf(result.getResultValue()));
        // This is reached from UtilUserPrefs.setNotificationsEnabled's server request when this
        // object is the registered PushInternal callback.
        UnityPlayer.UnitySendMessage(SEND_GAME_OBJECT, CALLBACK_METHOD_NOTIFICATION_ENABLE_CHANGED, createXmlDocument(mapData));
    }
}
