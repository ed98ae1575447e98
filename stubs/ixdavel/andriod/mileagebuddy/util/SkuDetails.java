// Stand-in for in-app billing sku details: only the price the app reads. The billing stand-in
// never makes one.
package ixdavel.andriod.mileagebuddy.util;

public class SkuDetails {

    private final String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
