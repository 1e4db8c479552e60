package jp.zenvanex.omotenashi.http;

import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * APIのリクエストURLを表すクラス. URLに対して末尾にパスを載せたり、Parameterを追加していく.
 */
public class ApiRequestUrl {

    @NonNull
    private final Uri.Builder mUriBuilder;

    /**
     * Constructor. Build Uri.Builder.
     *
     * @param baseUrl  The base Uri(like: http://example.com).
     * @param endpoint The endpoint(like: endpoint).
     */
    public ApiRequestUrl(@NonNull Uri baseUrl, @NonNull String endpoint) {
        mUriBuilder = new Uri.Builder();
        mUriBuilder.scheme(baseUrl.getScheme());
        mUriBuilder.encodedAuthority(baseUrl.getEncodedAuthority());
        mUriBuilder.encodedPath(baseUrl.getEncodedPath());
        mUriBuilder.appendPath(endpoint);
    }

    /**
     * Constructor. Build Uri.Builder.
     *
     * @param baseUri The base Uri(like: http://example.com/#fragment).
     */
    public ApiRequestUrl(@NonNull Uri baseUri) {
        // Keeps the fragment of baseUri but not its query.
        mUriBuilder = new Uri.Builder();
        mUriBuilder.scheme(baseUri.getScheme());
        mUriBuilder.encodedAuthority(baseUri.getEncodedAuthority());
        mUriBuilder.encodedPath(baseUri.getEncodedPath());
        mUriBuilder.encodedFragment(baseUri.getEncodedFragment());
    }

    /**
     * Add query parameter (like: ?key=value).
     *
     * @param key   The parameter name.
     * @param value The parameter value.
     */
    public void addQueryParam(@NonNull String key, @NonNull String value) {
        mUriBuilder.appendQueryParameter(key, value);
    }

    /**
     * Return builded URI to create ApiRequestUrl.
     *
     * @return The Uri(URL).
     */
    @NonNull
    public Uri getUri() {
        // Builds a new Uri on each call, so query parameters added later appear in later results.
        return mUriBuilder.build();
    }

    @NonNull
    protected Uri.Builder getBuilder() {
        // Returns the live builder, so changes a subclass makes affect every later getUri.
        return mUriBuilder;
    }
}
