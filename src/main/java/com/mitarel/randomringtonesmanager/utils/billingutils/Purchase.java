/*
 * Holds one purchase's raw JSON and signature, reads the SKU from the JSON's productId at
 * construction, and verifies the signature on demand with the app's RSA public key. Construction
 * fails only on malformed JSON, so callers must handle JSONException. Verification never throws:
 * it logs every failure and returns false.
 */
package com.mitarel.randomringtonesmanager.utils.billingutils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * One purchase as the billing service reports it: the purchase JSON, its signature, and the
 * app's public key that the signature is checked against.
 */
public class Purchase {
    private static final String TAG = Purchase.class.getSimpleName();

    private final String json;
    private final String signature;
    private final String base64PublicKey;
    private final String sku;

    Purchase(String json, String signature, String base64PublicKey) throws JSONException {
        this.json = json;
        this.signature = signature;
        this.base64PublicKey = base64PublicKey;
        // optString does not throw when productId is absent, so a purchase without that field
        // still builds.
        this.sku = new JSONObject(json).optString("productId");
    }

    public String getSku() {
        return sku;
    }

    /**
     * True only when the signature is a valid SHA1withRSA signature of the purchase JSON under the
     * public key. A key or signature that cannot be read fails the check.
     */
    public boolean verifySignature() {
        if (TextUtils.isEmpty(signature)) {
            Log.e(TAG, "No signature for purchase of " + sku);
            return false;
        }
        try {
            // The key string is Base64 of an X.509 SubjectPublicKeyInfo encoding. Bad Base64
            // raises IllegalArgumentException and a bad key raises a GeneralSecurityException;
            // both are caught below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes use the platform default charset, which is UTF-8 on Android, so the
            // signature must have been made over those same bytes.
            verifier.update(json.getBytes());
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.e(TAG, "Signature does not match purchase of " + sku);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.e(TAG, "Signature verification failed for " + sku + ": " + e);
        }
        return false;
    }

    @Override
    public String toString() {
        return "Purchase: " + json;
    }
}
