/*
 * Produces lowercase hexadecimal MD5 digests of a string or a byte array. Both public methods hash
 * with MessageDigest and share one private hex encoder. When MD5 is unavailable they log the
 * failure and return an empty string.
 */
package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {
    @NonNull
    public static String string2MD5(@NonNull String src) {
        final MessageDigest messageDigest;
        byte[] hash;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() with no argument encodes with the platform's default charset, so the
            // digest depends on that charset as well as the text.
            messageDigest.update(src.getBytes());
            hash = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            OmoteLog.e("Failed to convert '%s' to MD5.", src);
            // An empty string rather than null keeps the @NonNull contract; a real result is
            // always 32 characters (16 digest bytes, two hex digits each), so length tells the two
            // apart.
            return "";
        }
        return getStringFromByteArray(hash);
    }

    @NonNull
    public static String getMD5StringFromByteArray(@NonNull byte[] src) {
        final MessageDigest messageDigest;
        byte[] hash;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(src);
            hash = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            OmoteLog.e("Failed to convert to MD5.");
            return "";
        }
        return getStringFromByteArray(hash);
    }

    @NonNull
    private static String getStringFromByteArray(@NonNull byte[] src) {
        StringBuilder builder = new StringBuilder();
        for (byte b : src) {
            // Masking with 0xFF stops negative bytes sign-extending, and values below 16 get a
            // leading zero: byte 0x0A becomes "0a", not "a", so every byte takes exactly two
            // characters.
            if ((0xFF & b) < 16) {
                builder.append("0");
                builder.append(Integer.toHexString(0xFF & b));
            } else {
                builder.append(Integer.toHexString(0xFF & b));
            }
        }
        return builder.toString();
    }
}
