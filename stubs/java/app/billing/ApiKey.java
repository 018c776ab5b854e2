// Stand-in for Play services' ApiKey: identifies an API client in ApiManager.clients.
package app.billing;

public final class ApiKey {
}
