package jp.zenvanex.omotenashi;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import java.util.Map;

/**
 * The "Ltv" request: the price and the parameters added since the last one.
 */
final class LtvApiRequest {

    private static final String ENDPOINT = "Ltv";

    private LtvApiRequest() {
    }

    /**
     * The parameters are copied into the body at once, since the caller clears its map next.
     */
    @MainThread
    static void sendLtv(int price, @NonNull Map<String, String> params) {
        final UrlEncodedApiRequestBody.Builder builder = new UrlEncodedApiRequestBody.Builder();
        builder.addParam("PRICE", String.valueOf(price));
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.addParam(param.getKey(), param.getValue());
        }
        EventApiRequest.send(ENDPOINT, builder.build(), true, null);
    }
}
