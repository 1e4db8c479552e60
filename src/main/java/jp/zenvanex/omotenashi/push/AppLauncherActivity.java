package jp.zenvanex.omotenashi.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.zenvanex.omotenashi.OmoteLog;

/**
 * Trampoline activity opened from a notification. onCreate parks the launching Intent in the
 * IntentHolder singleton; onResume starts the launch activity named in the manifest and then
 * finishes. popIntent hands out the parked Intent once.
 */
public class AppLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // IntentHolderに起動時のintentを保持
        Intent intent =getIntent();
        IntentHolder.getInstance().setIntent(intent);
        OmoteLog.v("AppLauncherActivity onCreate (Intent = %s)", getIntent().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MainActivityに遷移
        Intent toMainActivity = new Intent();
        toMainActivity.setAction(Intent.ACTION_MAIN);

        // ConfigModel reads the manifest meta-data on every resume and throws if a required key is
        // missing or malformed.
        ConfigModel config = new ConfigModel(this.getApplicationContext());
        toMainActivity.setClassName(getApplicationContext().getPackageName(),config.getLaunchActivity());
        toMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity( toMainActivity);

        // Finishing here keeps this activity out of the back stack once the launch activity has
        // been started.
        finish();
    }

    // Intentデータの一時的退避クラス
    static class IntentHolder {
        @Nullable
        private Intent mIntent;

        @NonNull
        public static IntentHolder getInstance() {
            return Holder.sInstance;
        }

        @Nullable
        public Intent popIntent() {
            if (mIntent == null) {
                return null;
            }

            // Returns a copy and clears the slot, so a second call returns null until setIntent
            // stores a new Intent.
            Intent returnValue = (Intent) mIntent.clone();
            mIntent = null;

            return returnValue;
        }

        public void setIntent(@NonNull Intent intent) {
            mIntent = intent;
        }

        // ロード時にHolderクラスを同期しないようにするためにHolderクラスでsInstanceを保持
        private static class Holder {
            /**
             * Created when Holder is first touched, during the first getInstance call. Class
             * initialization builds this single instance without explicit locking.
             */
            private static final IntentHolder sInstance = new IntentHolder();
        }
    }
}
