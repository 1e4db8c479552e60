/*
 * Converts between the created_at strings of push payloads and Calendar values using one shared
 * pattern in the US locale. When the text is absent or does not parse, it falls back to the epoch.
 */
package jp.zenvanex.omotenashi.push;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.zenvanex.omotenashi.OmoteLog;

/** Helper class for DataModel. */
final class UtilDataModelHelper {

    /**
     * The trailing Z in the pattern matches a numeric offset written like +0900.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    private UtilDataModelHelper() { }

    /**
     * Convert: String -> Calendar.
     *
     * @param createdAt The date string
     * @return The Calendar
     */
    @NonNull
    public static Calendar getCreatedAtFromString(@Nullable final String createdAt) {
        Calendar calendar;
        if (createdAt == null) {
            // Neither branch returns null, so callers always get a Calendar.
            calendar = getEpoch();
        } else {
            // Format
            calendar = Calendar.getInstance();
            try {
                Date date = DATE_FORMAT.parse(createdAt);
                calendar.setTime(date);
            } catch (ParseException e) {
                OmoteLog.w("created_at: %s is not valid format.", createdAt);
                calendar = getEpoch();
            }
        }
        return calendar;
    }

    @NonNull
    private static Calendar getEpoch() {
        Calendar c = Calendar.getInstance();
        // A time of 0 ms marks a missing or unparsable date.
        c.setTimeInMillis(0L);
        return c;
    }

    /**
     * Get formatted date string.
     *
     * @param calendar Calendar object
     * @return Formatted date string.
     */
    @NonNull
    /*package*/ static String getFormattedDate(@NonNull final Calendar calendar) {
        // Uses the same pattern as parsing, so getCreatedAtFromString can read the output back.
        return DATE_FORMAT.format(calendar.getTime());
    }
}
