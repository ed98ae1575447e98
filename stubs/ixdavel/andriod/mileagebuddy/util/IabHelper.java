// Stand-in for the in-app billing helper: there is no app store here, so setup reports billing
// unavailable, inventory queries find no purchase and no price, and every purchase flow fails.
// No key is made or checked. Only the members the app calls are written.
package ixdavel.andriod.mileagebuddy.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private boolean mDisposed = false;

    /**
     * The key is accepted and not used: there are no signatures to verify.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * Answers at once that billing is unavailable, so the app starts no query and keeps its cached
     * pro flag.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (listener != null)
            listener.onIabSetupFinished(new IabResult(false, "Billing unavailable: there is no app store here"));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Answers at once with an empty inventory: no purchase and no sku details.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        if (listener != null)
            listener.onQueryInventoryFinished(new IabResult(true, "Inventory empty"), new Inventory());
    }

    /**
     * Starts no purchase screen; the listener hears at once that the purchase failed.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        checkNotDisposed();
        if (listener != null)
            listener.onIabPurchaseFinished(new IabResult(false, "Purchase failed: there is no app store here"), null);
    }

    /**
     * Every answer is given before the call returns, so no operation is ever left in progress.
     */
    public void flagEndAsync() {
    }

    /**
     * No purchase screen is ever started, so no activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }

    private void checkNotDisposed() {
        if (mDisposed)
            throw new IllegalStateException("IabHelper was disposed of");
    }
}
