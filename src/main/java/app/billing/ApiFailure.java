/*
 * Empty final subclass; it adds no members to its parent type.
 */
package app.billing;

public final class ApiFailure extends com.google.android.gms.common.api.g {
}
