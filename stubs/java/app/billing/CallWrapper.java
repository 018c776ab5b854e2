// Stand-in for Play services' call holder: the request a ServiceClient sends.
package app.billing;

public final class CallWrapper {
    public Object target;
}
