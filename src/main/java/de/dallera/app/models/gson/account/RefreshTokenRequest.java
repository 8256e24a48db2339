/*
 * Builds a request value holding one refresh token, taken from a LoginTokens object. With null
 * tokens the constructor stores the fixed INVALID_REFRESH_TOKEN value instead of failing.
 */
package de.dallera.app.models.gson.account;


public final class RefreshTokenRequest {
    private static final String INVALID_REFRESH_TOKEN = "42";
    public static final Companion Companion = new Companion(null);
    private final String refreshToken;

    public RefreshTokenRequest(LoginTokens loginTokens) {
        this.refreshToken = loginTokens != null ? loginTokens.getRefreshToken() : INVALID_REFRESH_TOKEN;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(Object defaultConstructorMarker) {
            this();
        }
    }
}
