package billing;

/**
 * Outcome of a query to the store. FETCH_FAILED covers every answer other than OK.
 */
public enum FetchStatus {
    FETCH_SUCCESS,
    FETCH_FAILED
}
