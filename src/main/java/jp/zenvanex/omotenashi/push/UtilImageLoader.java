package jp.zenvanex.omotenashi.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.zenvanex.omotenashi.OmoteLog;

/** The image loading task class for Push Notification. */
/*package*/ class UtilImageLoader extends AsyncTask<String, Void, Bitmap> {

    @Nullable
    final CyPushImageLoaderCallback _callback;

    /** The interface Cy push image loader callback. */
    public interface CyPushImageLoaderCallback {
        /**
         * Call back functions.
         *
         * @param bitmap the bitmap
         */
        void callback(@Nullable final Bitmap bitmap);
    }

    /**
     * Instantiates a new Cy push image loader.
     *
     * @param callback the callback
     */
    public UtilImageLoader(@Nullable final CyPushImageLoaderCallback callback) {
        _callback = callback;
    }

    /**
     * Get bitmap from URL.
     *
     * @param urlString URL string that must be Network URL
     * @return Bitmap
     */
    @Nullable
    public static Bitmap getBitmapFromURL(@NonNull final String urlString) {
        // Any IOException, including a malformed or empty URL, returns null. decodeStream also
        // returns null for data that is not an image.
        Bitmap bitmap;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            OmoteLog.w("Invalid image URL: %s", urlString);
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    protected Bitmap doInBackground(final String... params) {
        // Only the first URL is used.
        return UtilImageLoader.getBitmapFromURL(params[0]);
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {
        // onPostExecute runs on the main thread. With no callback, the bitmap is discarded.
        if (_callback != null) {
            _callback.callback(bitmap);
        }
    }
}
