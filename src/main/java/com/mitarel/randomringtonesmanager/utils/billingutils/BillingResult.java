/*
 * Pairs a billing response code with a message. Success means code 0, and toString adds a readable
 * name for the code.
 */
package com.mitarel.randomringtonesmanager.utils.billingutils;

/**
 * Outcome of a billing step: a Play billing v3 response code (0 is success) and a message.
 */
public class BillingResult {
    /**
     * The array is indexed by response code, so order matters: entry 7 is the text for code 7.
     */
    private static final String[] DESCRIPTIONS = {
            "OK",
            "User canceled",
            "Service unavailable",
            "Billing unavailable",
            "Item unavailable",
            "Developer error",
            "Error",
            "Item already owned",
            "Item not owned"
    };

    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Codes outside 0 to 8 print as Unknown. For example, code 7 with message "Unable to buy
        // x" prints "Unable to buy x (response 7: Item already owned)".
        String description = (response >= 0 && response < DESCRIPTIONS.length)
                ? DESCRIPTIONS[response] : "Unknown";
        return message + " (response " + response + ": " + description + ")";
    }
}
