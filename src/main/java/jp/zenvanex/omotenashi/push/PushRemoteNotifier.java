/*
 * Posts one status bar notification for a PushRemoteDataModel, taking icons and title from
 * ConfigModel and text, category and priority from the model. setContentIntent must be called
 * before show, because show attaches whatever pending intent is stored at that moment. When the
 * model carries a large image URL, show downloads it asynchronously with UtilImageLoader. It then
 * posts a big-picture notification, or the plain one if no bitmap came back. Otherwise it posts a
 * big-text notification at once.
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

/** Implement showing push notification on statusbar {@link android.os.Build.VERSION_CODES#HONEYCOMB} and support devices. */
class PushRemoteNotifier {

    @NonNull
    private final PushRemoteDataModel _model;

    @NonNull
    private final Context _appContext;

    /**
     * Null until setContentIntent runs; without it, tapping the notification opens nothing.
     */
    @Nullable
    private PendingIntent _launchIntent;

    /**
     * Instantiates a new Cy push notifier.
     *
     * @param context the context
     * @param model   the model
     */
    public PushRemoteNotifier(@NonNull final Context context, @NonNull final PushRemoteDataModel model) {
        _appContext = context;

        _model = model;
    }

    @Nullable
    private String getCategoryValue(@Nullable final PushRemoteDataModel.CategoryType categoryType) {
        String result = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (categoryType != null) {
                switch (categoryType) {
                    case PROMO:
                        result = Notification.CATEGORY_PROMO;
                        break;
                    case SOCIAL:
                        result = Notification.CATEGORY_SOCIAL;
                        break;
                }
            }
        }

        return result;
    }

    @Nullable
    private Integer getPriorityValue(@Nullable final PushRemoteDataModel.PriorityType priorityType) {
        Integer result = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (priorityType != null) {
                switch (priorityType) {
                    case HIGH:
                        result = Notification.PRIORITY_HIGH;
                        break;
                    case DEFAULT:
                        result = Notification.PRIORITY_DEFAULT;
                        break;
                    case LOW:
                        result = Notification.PRIORITY_LOW;
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Sets content intent.
     *
     * @param intent the intent
     */
    public void setContentIntent(@NonNull final Intent intent) {
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for an equal
        // intent, so the newest push's extras are the ones delivered.
        _launchIntent = PendingIntent.getActivity(
                _appContext,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );
    }

    /**
     * Show push notification on statusbar.
     *
     * @param notificationId the id of notification
     * @param configModel the configuration model
     */
    public void show(final int notificationId, @NonNull final ConfigModel configModel) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(_appContext);

        builder.setSmallIcon(configModel.getNotificationSmallIcon());
        builder.setTicker(configModel.getNotificationTitle());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int notificationLargeIcon = configModel.getNotificationLargeIcon();
            builder.setLargeIcon(BitmapFactory.decodeResource(_appContext.getResources(), notificationLargeIcon));
        }

        builder.setContentTitle(configModel.getNotificationTitle());
        builder.setContentText(_model.getMessage());

        String categoryValue = getCategoryValue(_model.getCategory());
        if (categoryValue != null) {
            builder.setCategory(categoryValue);
        }
        Integer priorityValue = getPriorityValue(_model.getPriority());
        if (priorityValue != null) {
            builder.setPriority(priorityValue);
        }

        // Use the default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        // Auto cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        if (_launchIntent != null) {
            builder.setContentIntent(_launchIntent);
        }

        final NotificationManager manager =
                (NotificationManager) _appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder is shared with the callback, which runs later on the main thread once the
        // download ends. In this branch the notification is posted only from there, and
        // UtilImageLoader passes null when the download throws an IOException.
        if (_model.getLargeImageUrl() != null) {
            // With large image.
            new UtilImageLoader(new UtilImageLoader.CyPushImageLoaderCallback() {
                @Override
                public void callback(final Bitmap bitmap) {
                    if (bitmap != null) {
                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                        style.bigPicture(bitmap);
                        style.setSummaryText(_model.getMessage());
                        // Both branches use the same notification id, so a later push carrying an
                        // equal id replaces this notification.
                        manager.notify(notificationId, style.build());
                    } else {
                        manager.notify(notificationId, builder.build());
                    }
                }
            }).execute(_model.getLargeImageUrl());
        } else {
            // Without large image.
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.bigText(_model.getMessage());
            manager.notify(notificationId, style.build());
        }
    }
}
