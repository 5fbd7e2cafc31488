package billingstate;

import billing.FetchStatus;

import java.util.HashMap;

/**
 * The store's answer to a purchases query or a purchase update. purchaseFlags maps a product id to
 * its purchase state: 1 purchased, 2 pending.
 */
public class PurchaseResult {

    public FetchStatus status;
    public HashMap<String, Integer> purchaseFlags;
}
