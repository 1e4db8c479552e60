package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * SDK settings: values from the manifest meta-data or set at run time, and the debug mode.
 */
public interface Config {

    @Nullable
    String get(@NonNull String key);

    void set(@NonNull String key, @NonNull String value);

    boolean isDebugMode();

    void setDebugMode(boolean isDebugMode);
}
