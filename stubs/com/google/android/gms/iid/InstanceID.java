/*
 * Stand-in for the push service's instance-id client (not served here). It issues a random
 * registration token per sender and scope, and gives the same token again until the process ends.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InstanceID {

    private static final InstanceID sInstance = new InstanceID();

    private final Map<String, String> mTokens = new ConcurrentHashMap<>();

    public static InstanceID getInstance(Context context) {
        return sInstance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return mTokens.computeIfAbsent(authorizedEntity + "/" + scope,
                key -> UUID.randomUUID().toString().replace("-", ""));
    }
}
