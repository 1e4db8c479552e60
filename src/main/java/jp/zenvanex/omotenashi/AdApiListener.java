package jp.zenvanex.omotenashi;

import android.support.annotation.NonNull;

/**
 * Receives the ads that the server returned for one slot.
 */
public interface AdApiListener {

    void onRequestSuccess(@NonNull AdInfo[] adInfo);
}
