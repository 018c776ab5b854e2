// Stand-in for an empty Play Billing helper object: the consume listener and the flow's
// sub-response params, which the stand-in store never reads.
package app.support;

public final class EmptyStub {
}
