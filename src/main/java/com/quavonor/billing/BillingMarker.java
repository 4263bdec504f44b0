/*
 * Declares an interface with no methods, so implementing it adds no behavior.
 */
package com.quavonor.billing;

public interface BillingMarker {
}
