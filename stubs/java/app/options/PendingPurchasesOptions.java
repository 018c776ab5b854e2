// Stand-in for Play Billing's PendingPurchasesParams.
package app.options;

public final class PendingPurchasesOptions {
}
