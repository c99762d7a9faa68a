package com.drabelix.aussiebargain.aussiebargain.billing;

/**
 * Provides access to BillingManager.
 */
public interface BillingProvider {
    /**
     * Gives access to the BillingManager held by the implementing class.
     */
    BillingManager getBillingManager();
}
