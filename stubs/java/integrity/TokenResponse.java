// Stand-in for Play Integrity's IntegrityTokenResponse. Never produced: every request fails.
package integrity;

public final class TokenResponse {
    public String token;
}
