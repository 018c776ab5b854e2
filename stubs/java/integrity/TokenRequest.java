// Stand-in for Play Integrity's IntegrityTokenRequest: the request for a token over a nonce.
package integrity;

public final class TokenRequest {
    public TokenRequest(String nonce) {
    }
}
