package jp.zenvanex.omotenashi.push;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.List;

/**
 * Decides whether the app is in front and usable by the user. isAppForeground runs its checks in a
 * fixed order and returns false at the first one that fails: keyguard locked, screen off, then
 * process importance. Below Lollipop it also checks the top running task. While
 * PushNotificationDialogActivity is active, or is the top activity, the app counts as not in
 * front.
 */
final class AppForegroundDetector {
    private AppForegroundDetector(){

    }

    /**
     * アプリが前面で起動しているかどうかを判定します。
     *
     * @param context　アプリケーションコンテキスト
     * @return trueでアプリ前面起動,falseでアプリは前面起動していない
     */
    public static boolean isAppForeground(Context context) {
        // キーガードが起動しているか確認
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked keyguard means the user sees the lock screen, even if an activity of the app is
        // resumed behind it.
        if (km.inKeyguardRestrictedInputMode()) {
            return false;
        }

        // スクリーンオフ状態でないかの確認
        if (isScreenOff(context)) {
            return false;
        }

        // プロセスの表示優先度が最上位かの判定.バックグランドだと優先度が一気に低くなる為.
        if (!isAppForegroundByProcess(context)) {
            return false;
        }

        // OSバージョンの違い(OSバージョンがLollipop以上か未満か)で必要な情報を取得しに行く処理が変わる
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            return isAppForegroundBeforeKitkat(context);
        }
    }

    /**
     * APIバーションがLollipopまで(Kitkat以前)での前面起動判定
     */
    @SuppressWarnings("deprecation")
    private static boolean isAppForegroundBeforeKitkat(Context context) {
        // スタックトップにアプリがいれば前面起動していると判定
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most the top task. The result is true only when that
        // task's top activity belongs to this package and is not the push dialog activity. A
        // SecurityException from the call counts as not in front.
        try {
            List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
            if (tasksInfo.size() != 0) {
                ComponentName topActivity = tasksInfo.get(0).topActivity;
                String pkgName = topActivity.getPackageName();
                String topActivityName = topActivity.getClassName();
                String contextPkgName = context.getPackageName();
                String pushActivityName = PushNotificationDialogActivity.class.getName();
                if (pkgName.equals(contextPkgName)) {
                    if (!topActivityName.equals(pushActivityName)) {
                        return true;
                    }
                }
            }
        } catch (SecurityException e) {
            return false;
        }
        return false;
    }

    /**
     * プロセスの優先順位(表示優先度)の判定
     */
    private static boolean isAppForegroundByProcess(Context context) {
        // ActivityManager#getRunningTasksはDeprecated
        // 同Managerから各パッケージのプロセスの動作状況を取得できる。
        // 表示優先度が最上位にあるかで判定できる
        // (バックグランドに落ちたときに一気に変わる)ため、必要なのはこの数字だけ。
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only IMPORTANCE_FOREGROUND processes are scanned for one whose package list contains
        // this app. The first match decides, and no match gives false.
        for (ActivityManager.RunningAppProcessInfo appProcess :  activityManager.getRunningAppProcesses()) {
            if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                continue;
            }
            for (final String activeProcess : appProcess.pkgList) {
                if (!activeProcess.equals(context.getPackageName())) {
                    continue;
                }
                // 1つでもPushNotificationDialogActivityが起動していたらバックグラウンド状態とする
                return !PushNotificationDialogActivity.isThisActivityActive();
            }
        }
        return false;
    }

    /**
     * スクリーンオフの判定
     */
    private static boolean isScreenOff(Context context){
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20 (KITKAT_WATCH); older versions fall back to the
        // deprecated isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return !powerManager.isInteractive();
        }
        return !powerManager.isScreenOn();
    }
}
