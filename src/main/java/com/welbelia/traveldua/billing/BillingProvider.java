/*
 * Single-method contract through which a component exposes its BillingManager instance.
 */
package com.welbelia.traveldua.billing;

public interface BillingProvider {
    BillingManager getBillingManager();
}
