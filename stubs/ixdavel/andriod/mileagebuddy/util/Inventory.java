// Stand-in for the in-app billing inventory: there is no app store here, so it holds no purchase
// and no sku details.
package ixdavel.andriod.mileagebuddy.util;

public class Inventory {

    public boolean hasPurchase(String sku) {
        return false;
    }

    /**
     * No price is known for any sku.
     */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
