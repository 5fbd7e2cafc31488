package billingstate;

import com.android.billingclient.api.ProductDetails;

import billing.FetchStatus;

import java.util.List;

/**
 * The store's answer to a product details query.
 */
public class ProductDetailsResult {

    public FetchStatus status;
    public List<ProductDetails> productDetailsList;
}
