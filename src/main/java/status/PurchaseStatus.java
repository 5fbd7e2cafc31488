package status;

/**
 * Ownership of the ad-free product as the screens know it. NONE is the state before anything is
 * known.
 */
public enum PurchaseStatus {
    NONE,
    NOT_PURCHASED,
    PURCHASED,
    PENDING
}
