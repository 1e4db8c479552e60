/*
 * Collects device attributes for install reporting: screen size, a non-loopback IP address, and a
 * compact fingerprint of system settings plus the WebView user agent. initialize should run before
 * getDeviceInfoHash so that the user agent is part of the fingerprint. It clears the stored value,
 * asks the main looper to create a WebView and read its user agent, then polls for about 300 ms.
 * getDeviceInfoHash joins the settings with ';', hashes the text, expands each hex digit to four
 * bits, and run-length encodes the bits into the returned string.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

public class FingerprintUtil {

    /**
     * ユーザーエージェント文字列の取得を待機する最大時間[ms]。
     */
    private static final long TIMEOUT_TIME_MSEC = 300;
    /**
     * ユーザーエージェント文字列の取得を確認する間隔[ms]。
     */
    private static final long INTERVAL_TIME_MSEC = 50;

    @NonNull
    private static String getAutoTime() {
        final Context context = Component.getInstance().getContext();

        // Settings.Global holds AUTO_TIME from API 17 (JELLY_BEAN_MR1) onward; older releases keep
        // it in Settings.System.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getString(context.getContentResolver(), Settings.Global.AUTO_TIME);
        } else {
            return Settings.System.getString(context.getContentResolver(), Settings.System.AUTO_TIME);
        }
    }

    @NonNull
    private static String getAutoTimeZone() {
        final Context context = Component.getInstance().getContext();

        // Same API 17 split as getAutoTime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getString(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE);
        } else {
            return Settings.System.getString(context.getContentResolver(), Settings.System.AUTO_TIME_ZONE);
        }
    }

    @NonNull
    public static String getDeviceInfoHash() {

        final StringBuilder strBuilder = new StringBuilder();

        // Settings.getString returns null for an unset value, and StringBuilder appends that as
        // the text "null", so a missing setting still fills its slot and affects the hash. The
        // field order is part of the fingerprint; reordering changes every result.
        strBuilder.append(getAutoTime())
                .append(";")
                .append(getAutoTimeZone())
                .append(";")
                .append(getTimeSystem())
                .append(";")
                .append(getInstallNonMarketApp())
                .append(";")
                .append(getScreenOffTimeout())
                .append(";")
                .append(getFontScale())
                .append(";")
                .append(getNotificationSound())
                .append(";")
                .append(getRingTone())
                .append(";")
                .append(UserAgentPreference.safeGet());

        final String stringFingerPrint = strBuilder.toString();
        // Each step feeds the next: the text is hashed, the hex becomes bits, and the bits become
        // runs. toBinaryString needs the hash to consist only of hex digits.
        final String md5 = Hash.string2MD5(stringFingerPrint);
        final String binaryText = toBinaryString(md5);
        final String runLengthEncodedText = runLengthEncode(binaryText);

        OmoteLog.i("DeviceInfo String=%s", stringFingerPrint);
        OmoteLog.i("DeviceInfo Hash=%s", md5);
        OmoteLog.i("DeviceInfo Hex=%s", "0x" + binaryText);
        OmoteLog.i("DeviceInfo RunLength=%s", runLengthEncodedText);

        return runLengthEncodedText;
    }

    @NonNull
    private static String getFontScale() {
        final Context context = Component.getInstance().getContext();
        return Settings.System.getString(context.getContentResolver(), Settings.System.FONT_SCALE);
    }

    @NonNull
    private static String getInstallNonMarketApp() {
        final Context context = Component.getInstance().getContext();
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
    }

    @NonNull
    public static String getIpAddress() {
        try {
            // Scans every interface and returns the first address that is not loopback, wildcard
            // or link-local. Depending on enumeration order, this may be an IPv4 or an IPv6
            // address.
            for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                final NetworkInterface intf = en.nextElement();
                for (final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isLoopbackAddress()) {
                        OmoteLog.v("IPAddress (Loopback): %s", inetAddress.getHostAddress());
                    } else if (inetAddress.isAnyLocalAddress()) {
                        OmoteLog.v("IPAddress (AnyLocal): %s", inetAddress.getHostAddress());
                    } else if (inetAddress.isLinkLocalAddress()) {
                        OmoteLog.v("IPAddress (LinkLocal) %s", inetAddress.getHostAddress());
                    } else {
                        OmoteLog.v("IPAddress: %s", inetAddress.getHostAddress());
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (final SocketException ex) {
            OmoteLog.w("Failed to get network interfaces.");
        }
        // Empty string when no such address exists or the interfaces cannot be listed.
        return "";
    }

    @NonNull
    private static String getNotificationSound() {
        final Context context = Component.getInstance().getContext();
        return Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
    }

    @NonNull
    private static String getRingTone() {
        final Context context = Component.getInstance().getContext();
        return Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE);
    }

    @NonNull
    private static String getScreenOffTimeout() {
        final Context context = Component.getInstance().getContext();
        return Settings.System.getString(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
    }

    @NonNull
    public static String getScreenSizeDescription() {
        final DisplayMetrics metrics = Component.getInstance().getContext().getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // Locale.US keeps the digits ASCII whatever the device locale, giving for example
        // "1080x1920".
        return String.format(Locale.US, "%dx%d", width, height);
    }

    @NonNull
    private static String getTimeSystem() {
        final Context context = Component.getInstance().getContext();
        return Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
    }

    /**
     * Generate UserAgent using WebView.
     */
    public static void initialize() {
        final Context context = Component.getInstance().getContext();

        // Clearing first makes waitForUserAgent wait for a freshly generated value instead of
        // returning at once with a stale one.
        UserAgentPreference.delete();
        // The WebView is created on the main thread, so the work is posted to the main looper. If
        // initialize itself runs on the main thread, the posted task cannot run until initialize
        // returns, and the wait below ends by timeout.
        new Handler(context.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                final String userAgentString = new WebView(context).getSettings().getUserAgentString();
                UserAgentPreference.set(userAgentString);
                OmoteLog.i("UserAgent=%s", userAgentString);
            }
        });

        waitForUserAgent();
    }

    /**
     * バイナリの run-length encoding を実行します。<br>
     * 0連続を z に、1連続を o に置き換えて、それに続けて連続数を付与します。<br>
     *
     * @param sourceText 変換対象のバイナリ文字列
     * @return sourceTextを元にしたrun-length encodingの文字列
     */
    @NonNull
    private static String runLengthEncode(@NonNull final String sourceText) {
        int position = 0;
        int count = 0;
        final StringBuilder source = new StringBuilder(sourceText);
        final StringBuilder builder = new StringBuilder();

        // Each pass emits one run: a letter for the bit ('z' for 0, 'o' for 1) followed by the run
        // length. For example, "0011101" gives z2o3z1o1. The input must contain only '0' and '1'.
        while (position < source.length()) {
            int nextBit;

            if (source.charAt(position) == '0') {
                nextBit = '0';
                builder.append('z');
            } else {
                nextBit = '1';
                builder.append('o');
            }

            // The first character of a run always matches its own bit, so every count is at least
            // 1.
            count = 0;
            while (position < source.length() && source.charAt(position) == nextBit) {
                ++count;
                ++position;
            }
            builder.append(count);
        }

        return builder.toString();
    }

    /**
     * 文字列が保持する16進数字列を2進数字列に変換します。
     *
     * @param sourceText 変換対象の16進数字列
     * @return sourceTextを元にした2進数字列
     */
    @NonNull
    private static String toBinaryString(@NonNull final String sourceText) {
        final StringBuilder buffer = new StringBuilder();
        final StringBuilder source = new StringBuilder(sourceText);

        for (int i = 0; i < source.length(); i++) {
            final String hexString = String.valueOf(source.charAt(i));
            // Each character must be a single hex digit; otherwise parseInt throws
            // NumberFormatException.
            final int num = Integer.parseInt(hexString, 16);
            // Pads each digit to four bits: '3' gives "11", which is padded to "  11" and then
            // becomes "0011". So "a3" becomes "10100011".
            buffer.append(String.format("%4s", Integer.toBinaryString(num)).replaceAll(" ", "0"));
        }

        return buffer.toString();
    }

    /**
     * WebView を使って生成されるユーザーエージェント文字列が保存されるまで待機します。<br>
     * ただし、タイムアウト時間中にユーザーエージェントの文字列を取得できない場合、待機を打ち切ります。
     */
    private static void waitForUserAgent() {
        OmoteLog.i("Waiting for UserAgent...");

        long timeout = 0;
        // The timeout counts sleep intervals rather than wall time. Six 50 ms sleeps bring it to
        // 300, and the next check breaks out of the loop.
        while (UserAgentPreference.safeGet().isEmpty()) {
            if (timeout >= TIMEOUT_TIME_MSEC) {
                OmoteLog.v("UserAgent was not able to get.");
                break;
            }

            try {
                Thread.sleep(INTERVAL_TIME_MSEC);
            } catch (final InterruptedException e) {
                OmoteLog.w("An error occurred while waiting UserAgent: %s", e.getLocalizedMessage());
            }
            timeout += INTERVAL_TIME_MSEC;
        }
    }
}
