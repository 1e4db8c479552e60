/*
 * Keeps an install ID and a conversion-completed flag in this app's own SharedPreferences file,
 * which is named after the package. The key names switch between a production pair and a
 * development pair, following the default config's debug mode. A read tries the local file first.
 * If that fails, it scans installed non-system apps signed with the same certificate and copies
 * the first non-empty ID it finds back into the local file. Clearing writes an empty ID and a
 * false flag locally, then attempts the same write in each non-system app's file.
 */
package jp.zenvanex.omotenashi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

final class InstallIdPreferences {
    /**
     * The _DEV keys are used while the default config is in debug mode, so debug and production
     * values sit side by side in one file without overwriting each other.
     */
    private static final String KEY_INSTALL_ID_PROD = "OMOTENASHI_INSTALL_ID";
    private static final String KEY_INSTALL_ID_DEV = "OMOTENASHI_INSTALL_ID_DEV";
    private static final String KEY_STATUS_FLAG_PROD = "OMOTENASHI_STATUS_FLG";
    private static final String KEY_STATUS_FLAG_DEV = "OMOTENASHI_STATUS_FLG_DEV";

    private InstallIdPreferences() {
        // Do nothing.
    }

    /**
     * The local reset runs first, so a SecurityException from the cross-app pass, which is only
     * logged, cannot stop this app's own ID from being reset.
     */
    public static void clear(@NonNull Context context) {
        clearLocal(context);
        try {
            clearWorld(context);
        } catch (SecurityException e) {
            OmoteLog.e("Failed to delete World.");
        }
    }

    @SuppressLint("WorldReadableFiles")
    public static void clearLocal(@NonNull Context context) {
        deleteInstallIdFromPreference(context);
    }

    /**
     * This pass filters only on the system and updated-system flags; unlike readWorldInstallId, it
     * does not compare signatures before opening each package's preferences.
     */
    private static void clearWorld(@NonNull Context context) {
        PackageManager manager = context.getPackageManager();
        List<ApplicationInfo> installedApps = manager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : installedApps) {
            if (((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) &&
                (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                // A package whose context cannot be created is logged and skipped, and the loop
                // goes on with the remaining apps.
                try {
                    Context packageContext = context.createPackageContext(app.packageName, Context.CONTEXT_IGNORE_SECURITY);
                    deleteInstallIdFromPreference(packageContext);

                } catch (PackageManager.NameNotFoundException e) {
                    OmoteLog.e("SharedPref: %s", e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * The ID is overwritten with "" rather than removed, so readLocal later returns "" and
     * getInstallId treats that as absent; apply() writes to disk asynchronously.
     */
    private static void deleteInstallIdFromPreference(@NonNull Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            pref.edit().putString(getInstallIdKey(), "").putBoolean(getStatusFlagKey(), false).apply();
        } catch (SecurityException e) {
            SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            pref.edit().putString(getInstallIdKey(), "").putBoolean(getStatusFlagKey(), false).apply();
        }
    }

    /**
     * Gets Install ID.
     *
     * @return Install ID
     */
    @Nullable
    public static String getInstallId(@NonNull Context context) {
        // Search in Local.
        String installId = readLocal(context);
        // Null and empty both count as absent, which is how an ID cleared to "" falls through to
        // the cross-app search.
        if (installId != null && !installId.isEmpty()) {
            return installId;
        }

        // Search in World.
        try {
            installId = readWorldInstallId(context);
            if (installId != null && !installId.isEmpty()) {
                OmoteLog.v("Read Preference from the world: %s", installId);
                // The found ID is cached locally, so later calls are answered from this app's file
                // without scanning packages again.
                setInstallId(context, installId);
                return installId;
            }
            OmoteLog.v("World Preference not found.");
        } catch (SecurityException e) {
            OmoteLog.e("Failed to readWorldInstallId.");
        }
        // Null means neither source held a non-empty ID, or the cross-app scan threw a
        // SecurityException.
        return null;
    }

    @NonNull
    private static String getInstallIdKey() {
        // The mode is read on every call, so changing debug mode later switches the key used by
        // every read and write in this class.
        boolean isDebug = ConfigManager.getDefaultConfig().isDebugMode();
        return isDebug ? KEY_INSTALL_ID_DEV : KEY_INSTALL_ID_PROD;
    }

    @NonNull
    private static SharedPreferences getLocalSharedPreferences(@NonNull Context context) {
        SharedPreferences pref;
        try {
            pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        } catch (SecurityException e) {
            pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
        return pref;
    }

    @NonNull
    private static String getStatusFlagKey() {
        boolean isDebug = ConfigManager.getDefaultConfig().isDebugMode();
        return isDebug ? KEY_STATUS_FLAG_DEV : KEY_STATUS_FLAG_PROD;
    }

    /**
     * Only the local file is consulted; a flag that was never written reads as false.
     */
    public static boolean isConversionCompleted(@NonNull Context context) {
        SharedPreferences pref = getLocalSharedPreferences(context);
        return pref.getBoolean(getStatusFlagKey(), false);
    }

    @Nullable
    public static String readLocal(@NonNull Context context) {
        SharedPreferences pref = getLocalSharedPreferences(context);
        // Never scans other apps; returns null if the key was never written and "" after a clear.
        return pref.getString(getInstallIdKey(), null);
    }

    @Nullable
    private static String readWorldInstallId(@NonNull Context context) {
        PackageManager manager = context.getPackageManager();
        List<ApplicationInfo> installedApps = manager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo app : installedApps) {
            // Excludes the system application and any app not signed like this one.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ||
                manager.checkSignatures(context.getPackageName(), app.packageName) != PackageManager.SIGNATURE_MATCH) {
                continue;
            }

            try {
                Context packageContext = context.createPackageContext(app.packageName, Context.CONTEXT_IGNORE_SECURITY);
                // Each candidate's file, named after its package, is opened world-readable. A
                // missing key yields "" and the loop moves on, so the first non-empty value wins,
                // in the order getInstalledApplications returned the apps.
                SharedPreferences pref = packageContext.getSharedPreferences(app.packageName, Context.MODE_WORLD_READABLE);
                final String installId = pref.getString(getInstallIdKey(), "");

                OmoteLog.v("Checking if shared preference exists: %s", app.packageName);

                if (!installId.isEmpty()) {
                    return installId;
                }

            } catch (PackageManager.NameNotFoundException e) {
                OmoteLog.e("SharedPref: %s", e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Gets Install ID.
     *
     * @return Install ID
     */
    @NonNull
    public static String safeGetInstallId(@NonNull Context context) {
        // Same lookup as getInstallId, including the cross-app fallback and local caching, but
        // null becomes "" for callers that need a value.
        String installId = getInstallId(context);
        return installId == null ? "" : installId;
    }

    /**
     * The flag and the ID go through one editor, so they are stored together in the local file.
     */
    public static void setConversionCompleted(@NonNull Context context, @NonNull String installId) {
        SharedPreferences pref = getLocalSharedPreferences(context);
        pref.edit().putBoolean(getStatusFlagKey(), true).putString(getInstallIdKey(), installId).apply();
    }

    /**
     * Sets Install ID to SharedPreference.
     *
     * @param context   Context
     * @param installId Install ID
     */
    @SuppressLint("WorldReadableFiles")
    public static void setInstallId(@NonNull Context context, @NonNull String installId) {
        SharedPreferences pref = getLocalSharedPreferences(context);
        // Only the ID key is written; any conversion flag already stored is left unchanged.
        pref.edit().putString(getInstallIdKey(), installId).apply();
    }
}
