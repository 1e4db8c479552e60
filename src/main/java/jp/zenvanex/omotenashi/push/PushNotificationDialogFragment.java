/*
 * Builds the push notification popup as a full-screen, title-less dialog whose layout and views
 * are looked up by resource name through PushInternal.getIdentifier. Its arguments bundle, filled
 * under the BUNDLE_KEY constants, supplies the title, the message text, the icon resource id and
 * the extras that build the launch intent. The positive button, the negative button and the back
 * key all finish the hosting activity. The positive button first starts the launch intent.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class PushNotificationDialogFragment extends DialogFragment {

    public static final String BUNDLE_KEY_TITLE = "dialog_title";

    public static final String BUNDLE_KEY_MESSAGE = "dialog_message";

    public static final String BUNDLE_KEY_ICON_ID = "dialog_icon_id";

    /**
     * Holds the bundle that AppLaunchIntentFactory.getIntentFromBundleExtra turns back into an
     * intent when the positive button is tapped.
     */
    public static final String BUNDLE_KEY_LAUNCH_EXTRA_BUNDLE = "dialog_launch_extra_bundle";

    private void setIcon(@NonNull final Dialog dialog) {
        // A drawable resource id; Bundle.getInt yields 0 when the key is absent.
        int notificationLargeIcon = getArguments().getInt(BUNDLE_KEY_ICON_ID);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), notificationLargeIcon);
        // Each setter resolves its view id by name at run time, so renaming an id in the layout
        // resource means changing the matching string here too.
        ImageView imageView = (ImageView) dialog.findViewById(
                PushInternal.getIdentifier(
                        getActivity().getApplicationContext(),
                        "jp_co_zenvanex_sdk_notification_popup_icon",
                        "id"
                )
        );
        imageView.setImageBitmap(bitmap);
    }

    private void setMessage(@NonNull final Dialog dialog) {
        TextView textView = (TextView) dialog.findViewById(
                PushInternal.getIdentifier(
                        getActivity().getApplicationContext(),
                        "jp_co_zenvanex_sdk_notification_popup_text",
                        "id"
                )
        );
        textView.setText(getArguments().getString(BUNDLE_KEY_MESSAGE));
    }

    private void setTitle(@NonNull final Dialog dialog) {
        TextView textView = (TextView) dialog.findViewById(
                PushInternal.getIdentifier(
                        getActivity().getApplicationContext(),
                        "jp_co_zenvanex_sdk_notification_popup_name",
                        "id"
                )
        );
        textView.setText(getArguments().getString(BUNDLE_KEY_TITLE));
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        // No status bar
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Load layout
        int layoutId = PushInternal.getIdentifier(
                getActivity().getApplicationContext(),
                "jp_co_zenvanex_sdk_notification_popup",
                "layout");
        // Content is set only after the window feature and flags above, because requestFeature
        // fails once content has been added.
        dialog.setContentView(layoutId);
        // Clears the default dialog window background so that only the layout's own views are
        // drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Set the content of the dialog.
        setMessage(dialog);
        // The three setters require the layout to contain the named views; findViewById returns
        // null for a missing id and the following call on it would throw.
        setTitle(dialog);
        setIcon(dialog);

        // Set action to the button.
        View buttonView = dialog.findViewById(
                PushInternal.getIdentifier(
                        getActivity().getApplicationContext(),
                        "jp_co_zenvanex_sdk_notification_popup_button_positive",
                        "id"
                )
        );
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = AppLaunchIntentFactory.getIntentFromBundleExtra(
                        getActivity().getApplicationContext(),
                        getArguments().getBundle(BUNDLE_KEY_LAUNCH_EXTRA_BUNDLE)
                );
                // The launch intent is started from the fragment, and then the host activity is
                // finished so the popup does not stay behind the launched screen.
                startActivity(intent);
                getActivity().finish();
            }
        });

        View negativeButtonView = dialog.findViewById(
                PushInternal.getIdentifier(
                        getActivity().getApplicationContext(),
                        "jp_co_zenvanex_sdk_notification_popup_button_negative",
                        "id"
                )
        );
        negativeButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getActivity().finish();
            }
        });

        // Touching outside does not dismiss the dialog, so the buttons and the back key are the
        // only ways to close it, and each of them also ends the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Finish the activity.
                    getActivity().finish();
                }

                // Returning true consumes every key, which keeps the dialog's own back handling
                // from cancelling it without finishing the activity.
                return true;
            }
        });

        return dialog;
    }
}
