package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.http.ApiRequestHeader;

/**
 * Header of every SDK request: app id and options, SDK version, install id, the SDK's UUID (its
 * Omotenashi id) and how often the request has been retried. The install id is read when the
 * header is made.
 */
class OmotenashiApiRequestHeader implements ApiRequestHeader {

    static final String KEY_APP_ID = "X-Omotenashi-App-Id";
    static final String KEY_APP_OPTIONS = "X-Omotenashi-App-Options";
    static final String KEY_SDK_VERSION = "X-Omotenashi-Sdk-Version";
    static final String KEY_INSTALL_ID = "X-Omotenashi-Install-Id";
    static final String KEY_UUID = "X-Omotenashi-Uuid";
    static final String KEY_RETRY_COUNT = "X-Omotenashi-Retry-Count";

    @NonNull
    private final Map<String, String> mParams = new LinkedHashMap<>();
    private final int mRetryCount;

    OmotenashiApiRequestHeader() {
        this(Component.getInstance().getPreference().getOmotenashiId(), 0);
    }

    OmotenashiApiRequestHeader(@NonNull String uuid, int retryCount) {
        final ConfigReader reader = new ConfigReader(ConfigManager.getDefaultConfig());
        mParams.put(KEY_APP_ID, reader.getAppId());
        mParams.put(KEY_APP_OPTIONS, reader.getAppOptions());
        mParams.put(KEY_SDK_VERSION, Omotenashi.getSdkVersion());
        mParams.put(KEY_INSTALL_ID, InstallIdPreferences.safeGetInstallId(Component.getInstance().getContext()));
        mParams.put(KEY_UUID, uuid);
        mParams.put(KEY_RETRY_COUNT, String.valueOf(retryCount));
        mRetryCount = retryCount;
    }

    @Override
    @NonNull
    public Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public int getRetryCount() {
        return mRetryCount;
    }
}
