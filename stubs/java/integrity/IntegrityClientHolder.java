// Stand-in for Play Integrity's shared-manager holder.
package integrity;

public final class IntegrityClientHolder {
    public static IntegrityClient instance;
}
