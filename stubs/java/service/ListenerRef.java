// Stand-in for Play services' ListenerHolder.ListenerKey.
package service;

public final class ListenerRef {
}
