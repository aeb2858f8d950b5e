// Stand-in for Google Play billing (IabHelper), which can't be had here. Every purchase answers
// unpaid: the listener gets a failed result and no Purchase. Only a test may set paid, and then a
// purchase succeeds with a new token.
package com.priretec.priretec.utilities;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

/**
 * Answers a subscription purchase synchronously from the static paid flag and ignores the
 * activity, request code and extra data, unlike Google's IabHelper, which opens the Play purchase
 * screen and reports only through handleActivityResult.
 */
public class IabHelper {
    public static boolean paid = false;

    public IabHelper(Context context) {
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        if (paid) {
            listener.onIabPurchaseFinished(new IabResult(true, "Satın alma tamamlandı"),
                    new Purchase(sku, UUID.randomUUID().toString(), System.currentTimeMillis()));
        } else {
            listener.onIabPurchaseFinished(new IabResult(false, "Satın alma tamamlanmadı"), null);
        }
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public static class IabResult {
        private final boolean success;
        private final String message;

        public IabResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean isFailure() {
            return !success;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class Purchase {
        private final String sku, token;
        private final long purchaseTime;

        public Purchase(String sku, String token, long purchaseTime) {
            this.sku = sku;
            this.token = token;
            this.purchaseTime = purchaseTime;
        }

        public String getSku() {
            return sku;
        }

        public String getToken() {
            return token;
        }

        public long getPurchaseTime() {
            return purchaseTime;
        }
    }
}
