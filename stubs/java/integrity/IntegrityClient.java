// Stand-in for Play Integrity's IntegrityManager: hands out the token requester, which never
// gets a token.
package integrity;

import android.content.Context;

import java.util.function.Supplier;

public final class IntegrityClient {
    public final Supplier<TokenRequester> requesterProvider = TokenRequester::new;

    public IntegrityClient(Context context) {
    }
}
