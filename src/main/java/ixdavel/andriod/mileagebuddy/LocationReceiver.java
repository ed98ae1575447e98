/*
 * Handles location updates delivered as broadcast intents and keeps a running trip distance. Each
 * fix accurate to 80 metres or better is measured against the last stored position in the SPLoc
 * preferences, converted to kilometers or miles by the distance setting, added to the stored total
 * and shown in a trip-in-progress notification with an end-trip action; that fix then becomes the
 * stored position. Coarser fixes and intents without a result only set the status text of
 * AddTrip.cbGPS when that view exists.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.LocationResult;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class LocationReceiver extends BroadcastReceiver {

    /**
     * Fixed notification id, so each update replaces the same notification.
     */
    private final int tripNoti = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences SPObj_loc;
        SharedPreferences.Editor SPObj_loc_edit;

        SPObj_loc = context.getSharedPreferences(context.getString(R.string.SPLoc), 0);
        SPObj_loc_edit = SPObj_loc.edit();

        SharedPreferences SPObj_set = context.getSharedPreferences(context.getString(R.string.SPSettings), 0);
        final String distUnt = SPObj_set.getString(context.getString(R.string.SPCDist), context.getString(R.string.miles));

        if (LocationResult.hasResult(intent)) {
            LocationResult locationResult = LocationResult.extractResult(intent);
            Location location = locationResult.getLastLocation();

            // With no location in the result, falls back to the last known fix from the best
            // enabled provider for fine accuracy; a failure there, such as no provider or no
            // permission, is logged and leaves location null.
            if(location == null) {
                try {
                    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    Criteria crta = new Criteria();
                    crta.setAccuracy(Criteria.ACCURACY_FINE);

                    String provider = locationManager.getBestProvider(crta, true);

                    location = locationManager.getLastKnownLocation(provider);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if(location != null) {
                float currentLongitude = (float) location.getLongitude();
                float currentLatitude = (float) location.getLatitude();

                // only use fixes accurate to 80 metres or better
                if (location.getAccuracy() <= 80.0f) {
                    if (AddTrip.cbGPS != null)
                        AddTrip.cbGPS.setText(context.getString(R.string.tracking_via_gps));

                    float startLongitude = 0.0f, startLatitude = 0.0f, dist;

                    startLongitude = SPObj_loc.getFloat(context.getString(R.string.SPCLongitude), 0.0f);
                    startLatitude = SPObj_loc.getFloat(context.getString(R.string.SPCLatitude), 0.0f);

                    // A stored coordinate of 0 counts as no earlier point, so the first fix after
                    // a reset only records its position.
                    if (startLongitude != 0.0f && startLatitude != 0.0f) {
                        float[] results = new float[1];
                        // distanceBetween writes the distance in metres into results[0].
                        Location.distanceBetween(startLatitude, startLongitude, currentLatitude, currentLongitude, results);

                        dist = results[0];

                        // metres to the user's distance unit
                        if (distUnt.equals(context.getString(R.string.kilometers))) {
                            // E.g. 1500 metres gives 1.5 kilometers, and 804.67 metres gives 0.5
                            // miles below.
                            dist = dist / 1000;
                        } else {
                            dist = dist / 1609.34f;
                        }

                        float prev_dist = SPObj_loc.getFloat(context.getString(R.string.SPCGPSDist), 0.0f);
                        // The total builds up across broadcasts in SPCGPSDist; nothing here resets
                        // it.
                        final float curr_dist = prev_dist + dist;

                        SPObj_loc_edit.putFloat(context.getString(R.string.SPCGPSDist), curr_dist);
                        SPObj_loc_edit.commit();

                        final DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
                        dfs.setDecimalSeparator('.');
                        // Dot separator whatever the locale, at most two decimals: 3.456 shows as
                        // 3.46 and 2.0 as 2.
                        DecimalFormat df2 = new DecimalFormat("0.##", dfs);

                        Intent i = new Intent(context, MainActivity.class);
                        i.putExtra(context.getString(R.string.BundleHalfTripNoti), true);
                        // Tapping the notification opens MainActivity with the half-trip extra;
                        // FLAG_ONE_SHOT lets that PendingIntent fire once.
                        PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                        Intent endIntent = new Intent(context, MainActivity.class);
                        endIntent.setAction(context.getString(R.string.BundleHalfTripNotiEnd));
                        // Shares request code 0 with the tap intent but differs by action, so the
                        // two PendingIntents stay distinct.
                        PendingIntent pIntentEnd = PendingIntent.getActivity(context, 0, endIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        NotificationCompat.Action na = new NotificationCompat.Action.Builder(R.drawable.ic_stop_trip, context.getString(R.string.end_trip), pIntentEnd).build();
                        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        nb.setSmallIcon(R.drawable.ic_trip_noti);
                        nb.setContentIntent(pIntent);
                        nb.addAction(na);
                        nb.setContentTitle(context.getString(R.string.trip_in_progress));
                        nb.setContentText(context.getString(R.string.trip_distance) + df2.format(curr_dist) + " " + distUnt);
                        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                        nb.setLargeIcon(bm);

                        mNotificationManager.notify(tripNoti, nb.build());
                    }
                    // Saved after every accurate fix, so the next fix adds only the leg since this
                    // one.
                    SPObj_loc_edit.putFloat(context.getString(R.string.SPCLongitude), currentLongitude);
                    SPObj_loc_edit.putFloat(context.getString(R.string.SPCLatitude), currentLatitude);
                    SPObj_loc_edit.commit();
                } else {
                    // Fix too coarse: nothing is added and the stored point stays.
                    if (AddTrip.cbGPS != null)
                        AddTrip.cbGPS.setText(context.getString(R.string.searching_for_gps));
                }
            }
        }
        else
        {
            // The intent carried no location result.
            if (AddTrip.cbGPS != null)
                AddTrip.cbGPS.setText(context.getString(R.string.searching_for_gps));
        }
    }
}
