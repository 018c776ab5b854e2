// Stand-in for Play services' Feature (a service feature a call may need).
package connection;

public final class Feature {
}
