package ixdavel.andriod.mileagebuddy;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Turns the Location under BundleLocationForAddress into an address line with the Geocoder and
 * answers the ResultReceiver under BundleAddressReceiver. Result code 1 carries the address under
 * BundleAddressReturned; any failure answers 0 with no address, which the callers ignore.
 */
public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "FetchAddressService";

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(getString(R.string.BundleAddressReceiver));
        Location location = intent.getParcelableExtra(getString(R.string.BundleLocationForAddress));
        Bundle bundle = new Bundle();
        try {
            List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                bundle.putString(getString(R.string.BundleAddressReturned), addresses.get(0).getAddressLine(0));
                receiver.send(1, bundle);
                return;
            }
        } catch (IOException e) {
            // No network or geocoder service.
            Log.w(TAG, "Geocoder failed", e);
        }
        receiver.send(0, bundle);
    }
}
