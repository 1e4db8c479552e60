/*
 * Builds and posts one status-bar notification for a local notification. Title and icons come from
 * ConfigModel, and the model's message is used both as the content text and as the expanded big
 * text. setContentIntent must be called before show for a tap to launch anything; otherwise the
 * notification has no tap action.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

class PushLocalNotifier {
    @NonNull
    private final Context _appContext;
    @NonNull
    private final PushLocalDataModel _model;

    @Nullable
    private PendingIntent _launchIntent;

    public PushLocalNotifier(final @NonNull Context appContext, final @NonNull PushLocalDataModel model) {
        _appContext = appContext;
        _model = model;
    }

    public void setContentIntent(final @NonNull Intent launchIntent) {
        // PendingIntents with request code 0 match on action, component and categories but not on
        // extras. FLAG_UPDATE_CURRENT therefore rewrites the extras of a matching one, while
        // different labels produce different actions and so separate PendingIntents.
        _launchIntent = PendingIntent.getActivity(_appContext, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void show(final int notificationId, final @NonNull ConfigModel config) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(_appContext);
        builder.setSmallIcon(config.getNotificationSmallIcon());
        builder.setTicker(config.getNotificationTitle());
        // LargeIconはAPI 11以上の場合のみ設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final int largeIconId = config.getNotificationLargeIcon();
            final Bitmap largeIconBitmap = BitmapFactory.decodeResource(_appContext.getResources(), largeIconId);
            builder.setLargeIcon(largeIconBitmap);
        }
        builder.setContentTitle(config.getNotificationTitle());
        builder.setContentText(_model.getMessage());
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE |
                Notification.DEFAULT_LIGHTS);
        // Auto-cancel removes the notification once it is tapped.
        builder.setAutoCancel(true);
        if (_launchIntent != null) {
            builder.setContentIntent(_launchIntent);
        }
        final NotificationManager notiManager =
                (NotificationManager) _appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.bigText(_model.getMessage());
        // Posting with an id already shown replaces that notification instead of adding a second
        // one.
        notiManager.notify(notificationId, bigTextStyle.build());
    }
}
