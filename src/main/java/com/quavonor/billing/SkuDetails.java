package com.quavonor.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public final class SkuDetails {

    String itemType;
    String json;
    String productId;
    String productType;
    String price;
    String title;
    String description;

    /**
     * Creates an SkuDetails object from the given JSON string.
     *
     * @param jsonSkuDetails The JSON string representing the SKU details.
     */
    public SkuDetails(final String itemType, final String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        // The raw JSON is kept so that toString shows it unchanged.
        this.json = jsonSkuDetails;
        // Malformed JSON throws JSONException here. Missing fields do not throw, because optString
        // yields an empty string for them.
        JSONObject skuDetails = new JSONObject(this.json);
        this.productId = skuDetails.optString("productId");
        // Read from the JSON "type" field. It is separate from the itemType argument, and the two
        // need not match.
        this.productType = skuDetails.optString("type");
        this.price = skuDetails.optString("price");
        this.title = skuDetails.optString("title");
        this.description = skuDetails.optString("description");
    }

    @Override
    public final String toString() {
        return "SkuDetails:" + this.json;
    }
}
