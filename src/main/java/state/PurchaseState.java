package state;

import status.PurchaseStatus;

/**
 * One value of the ownership state that PickToWakeBaseActivity publishes.
 */
public class PurchaseState {

    public PurchaseStatus status;
}
