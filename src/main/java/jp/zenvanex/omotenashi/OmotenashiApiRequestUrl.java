package jp.zenvanex.omotenashi;

import android.net.Uri;
import android.support.annotation.NonNull;

import jp.zenvanex.omotenashi.http.ApiRequestUrl;

/**
 * URL of one endpoint on the SDK's API server.
 */
class OmotenashiApiRequestUrl extends ApiRequestUrl {

    OmotenashiApiRequestUrl(@NonNull String endpoint) {
        super(Uri.parse(OmoteServerUrl.getUriString()), endpoint);
    }
}
