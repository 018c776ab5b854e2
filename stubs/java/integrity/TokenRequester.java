// Stand-in for Play Integrity's token request: there is no integrity service, so every request
// fails and no token is ever issued.
package integrity;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.b;

import tasks.AsyncResult;
import tasks.TaskSource;

public class TokenRequester {
    public AsyncResult requestToken(TokenRequest request) {
        TaskSource source = new TaskSource();
        // -2: the Integrity API is not available
        source.setException(new b(new Status(-2, "Integrity API is not available.", null, null)));
        return source.task;
    }
}
