// Stand-in for Play services' IAccountAccessor.
package internal;

public interface AccountAccessor {
}
