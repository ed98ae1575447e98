// Stand-in for an in-app billing purchase: only the sku the app reads. The billing stand-in
// never makes one.
package ixdavel.andriod.mileagebuddy.util;

public class Purchase {

    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
