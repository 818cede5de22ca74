/*
 * Wraps one purchase record given as a JSON string, pulling its fields out once at construction
 * and exposing only the product id, purchase time and purchase state through getters.
 */
package com.mitarel.randomringtonesmanager.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseData {
    private static final String logTag = "a";

    private String orderId;
    private String packageName;
    private String productId;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String purchaseToken;

    /**
     * Missing keys don't fail: optString yields an empty string and optLong or optInt yield 0.
     * Only text that isn't a valid JSON object throws, and then every field keeps its default of
     * null or 0 and a log line is the only trace.
     */
    public PurchaseData(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            this.orderId = jsonObj.optString("orderId");
            this.packageName = jsonObj.optString("packageName");
            this.productId = jsonObj.optString("productId");
            this.purchaseTime = jsonObj.optLong("purchaseTime");
            this.purchaseState = jsonObj.optInt("purchaseState");
            this.developerPayload = jsonObj.optString("developerPayload");
            this.purchaseToken = jsonObj.optString("purchaseToken");
        } catch (JSONException e) {
            Log.e(logTag, "Error parsing json!!" + json);
        }
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int purchaseState() {
        return purchaseState;
    }
}
