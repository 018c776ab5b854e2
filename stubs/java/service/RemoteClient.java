// Stand-in for Play services' GmsClient: a remote-service client that is also an API client.
package service;

public class RemoteClient extends com.google.android.gms.common.internal.a {
}
