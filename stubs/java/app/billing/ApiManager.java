// Stand-in for Play services' GoogleApiManager: the API clients by key and the handler they run on.
// No job reaches it.
package app.billing;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ApiManager {
    public final Map clients = new ConcurrentHashMap();
    public Handler handler;
}
