// Stand-in for Play services' parcel helpers: the marker read before a request is written.
package binder;

public final class Parcels {
    public static int marker;
}
