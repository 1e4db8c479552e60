/*
 * Wraps android.util.Log under one fixed tag, controlled by a single static switch. Every d, e, i,
 * v and w overload, and printStackTrace, does nothing unless setDebugLogEnabled(true) has been
 * called. The format overloads call String.format only when logging is on. getMapString ignores
 * the switch and always renders a map as indented JSON text.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OmoteLog {
    private static final String TAG = "Omotenashi";
    /**
     * Starts false, so even e() calls, such as the failures reported by Hash and
     * InstallIdPreferences, produce nothing until logging is turned on.
     */
    private static boolean sDebugLogEnabled = false;

    public static void d(@Nullable String text) {
        if (sDebugLogEnabled) {
            Log.d(TAG, text);
        }
    }

    public static void d(@NonNull String textFormat, @Nullable Object... args) {
        if (sDebugLogEnabled) {
            // Formatting happens inside the check, so nothing is formatted when logging is off; a
            // pattern that does not match its args makes String.format throw here.
            final String text = String.format(textFormat, args);
            Log.d(TAG, text);
        }
    }

    public static void e(@Nullable String text) {
        if (sDebugLogEnabled) {
            Log.e(TAG, text);
        }
    }

    public static void e(@NonNull String textFormat, @Nullable Object... args) {
        if (sDebugLogEnabled) {
            final String text = String.format(textFormat, args);
            Log.e(TAG, text);
        }
    }

    public static String getMapString(@NonNull Map<String, String> param) {
        // This fallback is returned unchanged when JSONObject.put throws, for example on a null
        // key.
        String ret = "{Invalid Data}";
        JSONObject jsonText = new JSONObject();

        try {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                jsonText.put(entry.getKey(), entry.getValue());
            }
            // Indents four spaces per level; {"a":"b"} comes out on three lines.
            ret = jsonText.toString(4);
        } catch (JSONException ignored) {
        }
        return ret;
    }

    public static void i(@Nullable String text) {
        if (sDebugLogEnabled) {
            Log.i(TAG, text);
        }
    }

    public static void i(@NonNull String textFormat, @Nullable Object... args) {
        if (sDebugLogEnabled) {
            final String text = String.format(textFormat, args);
            Log.i(TAG, text);
        }
    }

    public static void printStackTrace(@NonNull Exception e) {
        if (sDebugLogEnabled) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The trace is written into a string first so it appears under TAG as a single error
            // entry.
            e.printStackTrace(pw);
            pw.flush();
            Log.e(TAG, sw.toString());
        }
    }

    /**
     * Package-private; the public routes are Omotenashi.setDebugLogEnabled and setDebugMode.
     */
    static void setDebugLogEnabled(boolean enabled) {
        sDebugLogEnabled = enabled;
    }

    public static void v(@Nullable String text) {
        if (sDebugLogEnabled) {
            Log.v(TAG, text);
        }
    }

    public static void v(@NonNull String textFormat, @Nullable Object... args) {
        if (sDebugLogEnabled) {
            final String text = String.format(textFormat, args);
            Log.v(TAG, text);
        }
    }

    public static void w(@Nullable String text) {
        if (sDebugLogEnabled) {
            Log.w(TAG, text);
        }
    }

    public static void w(@NonNull String textFormat, @Nullable Object... args) {
        if (sDebugLogEnabled) {
            final String text = String.format(textFormat, args);
            Log.w(TAG, text);
        }
    }
}
