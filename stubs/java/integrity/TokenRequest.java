// Stand-in for Play Integrity's IntegrityTokenRequest: the nonce to sign.
package integrity;

public final class TokenRequest {
    public final String nonce;

    public TokenRequest(String nonce) {
        this.nonce = nonce;
    }
}
