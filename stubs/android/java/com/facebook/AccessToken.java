/* Stand-in for the Facebook SDK (not served): the signed-in user's token, good for 60 days. */
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String applicationId, String userId) {
        this(token, applicationId, userId, new Date(System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000));
    }

    public AccessToken(String token, String applicationId, String userId, Date expires) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.expires = expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only a static field here; the real SDK also caches the token and broadcasts the change.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }
}
