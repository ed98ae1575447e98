/*
 * Watches activity-recognition results to record a trip automatically from start to end. A
 * confident in-vehicle reading during a scheduled weekday time slot, with no trip stored as in
 * progress, builds and connects a Google API client. onConnected then starts 5-second location
 * updates and captures departure data, or, when a trip is already running, captures arrival time
 * and GPS distance. popAddress finds a place name among saved locations or asks
 * FetchAddressIntentService for one, then hands off to saveTrip, which inserts the trip or
 * completes it. While a trip runs, recent top-confidence activities decide when stopGPSTracking
 * ends it. State is shared through the SPLoc preferences and fields on MileageBuddyApplication.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Runs activity results on the IntentService worker thread and acts as the Google API client's
 * connection callbacks, so a trip's work is split between onHandleIntent and the later
 * onConnected.
 */
public class ActivityRecognizedService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created in handleDetectedActivities or stopGPSTracking before the client connects, then used
     * by onConnected, popAddress, saveTrip and addAddressToLoc.
     */
    private DatabaseInterface dbInter;
    /**
     * Set in onConnected from preferences and copied into the inserted trip record.
     */
    private String vehId;
    /**
     * Departure place name with commas removed; stays "" when no saved or looked-up name is found.
     */
    private String dep_loc="";
    /**
     * Arrival place name with commas removed; stays "" when none is found.
     */
    private String arr_loc="";
    /**
     * Highest odometer stored for the vehicle when the trip starts; the arrival odometer is this
     * plus the GPS distance.
     */
    private float dep_odo;
    private long dep_time;
    private long arr_time;
    /**
     * Departure day of month, month, year, hour and minute, taken from dep_time in onConnected and
     * stored in separate record columns.
     */
    private int myDepDate;
    private int myDepMonthInt;
    private int myDepYear;
    private int myDepHour;
    private int myDepMin;
    /**
     * Trip type from column 1 of the matching schedule row; also selects the rate in onConnected.
     */
    private String type;
    private float rate;
    /**
     * GPS distance read from preferences at arrival; used for the arrival odometer, the deduction
     * and the completion notification.
     */
    private float dist;
    public NotificationCompat.Builder nb;
    public NotificationManager mNotificationManager;
    /**
     * One id is used for every notification here, so each new one replaces the one already shown.
     */
    private final int tripNoti=0;

    /**
     * Opened from the SPLoc preferences, which hold the trip-in-progress row id, the last
     * coordinates and the accumulated GPS distance.
     */
    private SharedPreferences SPObj_loc;
    private SharedPreferences.Editor SPObj_loc_edit;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Request code for the location-update broadcast; the same code rebuilds a matching
     * PendingIntent when updates are removed at the trip's end.
     */
    private static int LOC_RECEIVER_INTENT = 1212;
    /**
     * Request code for the PendingIntent that sends activity updates back to this service.
     */
    private static int ACTIVITY_RECOGNITION_INTENT = 1414;

    /**
     * Confidence of the strongest activity seen so far; currentHigh changes only when a reading
     * beats it.
     */
    private int highest=0;
    private String currentHigh="";
    /**
     * Set to WALKING or ON_FOOT when either reaches confidence 70 or more; compared with last70 on
     * the application to detect two such readings in a row.
     */
    private String current70="";

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public ActivityRecognizedService() {
        super("ActivityRecognizedService");
    }

    /**
     * Lets a caller pick the worker thread's name.
     */
    public ActivityRecognizedService(String name) {
        super(name);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // During an automatic trip, results are handled at most once every 30 seconds. The elapsed
        // time is divided in whole seconds, so 29,999 ms counts as 29 and the intent is dropped
        // without updating lastASRCall.
        if(((MileageBuddyApplication) getApplication()).asrTripInProgress)
        {
            // lastASRCall is reset after each handled result, whether or not the intent carried
            // one.
            if (((System.currentTimeMillis()-((MileageBuddyApplication) getApplication()).lastASRCall))/(1000)>=30) {

                // Check if the intent contains an update
                if (ActivityRecognitionResult.hasResult(intent)) {

                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

                    // Get the list of the probable activities associated with the current state of the
                    // device. Each activity is associated with a confidence level, which is an int
                    // between 0 and 100.
                    handleDetectedActivities( result.getProbableActivities() );
                }
                ((MileageBuddyApplication) getApplication()).lastASRCall = System.currentTimeMillis();
            }
        }
        else {
            // Check if the intent contains an update
            if (ActivityRecognitionResult.hasResult(intent)) {

                // With no trip running every result is handled, because a start has to be caught
                // as soon as it is detected.
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

                // Get the list of the probable activities associated with the current state of the
                // device. Each activity is associated with a confidence level, which is an int
                // between 0 and 100.
                handleDetectedActivities( result.getProbableActivities() );
            }
        }
    }

    /**
     * Checks every probable activity. IN_VEHICLE at 70 or more may start a trip. While a trip
     * runs, each activity also competes for the strongest reading. After the loop, the stop rules
     * run over the history kept on the application object.
     */
    private void handleDetectedActivities(List<DetectedActivity> probableActivities) {

        for( DetectedActivity activity : probableActivities ) {
            switch( activity.getType() ) {
                case DetectedActivity.IN_VEHICLE: {
                    if( activity.getConfidence() >= 70 ) {
                        // SPObj_loc has to be set here, because startGPSTracking writes through it
                        // and does not open it itself.
                        SPObj_loc = this.getSharedPreferences(getString(R.string.SPLoc), MODE_PRIVATE);
                        //start gps tracking and notification
                        if (SPObj_loc.getInt(getString(R.string.SPCTripInProgress), 0) == 0) {
                            // This instance is the one onConnected later uses for the vehicle,
                            // odometer and rate lookups.
                            dbInter = new DatabaseInterface(this);
                            // Schedule rows are read by position: 1 is the trip type, 2 the
                            // weekday constants, 3 and 4 the start and end times of the slot.
                            Cursor c = dbInter.getSched();
                            if (c.moveToFirst()) {
                                do {
                                    String today = "";
                                    Calendar cal = Calendar.getInstance();

                                    // Turns today's weekday into the same string constant the
                                    // schedule stores, so it can be matched with contains.
                                    switch (cal.get(Calendar.DAY_OF_WEEK)) {
                                        case Calendar.SUNDAY:
                                            today = getString(R.string.sun_const);
                                            break;
                                        case Calendar.MONDAY:
                                            today = getString(R.string.mon_const);
                                            break;
                                        case Calendar.TUESDAY:
                                            today = getString(R.string.tue_const);
                                            break;
                                        case Calendar.WEDNESDAY:
                                            today = getString(R.string.wed_const);
                                            break;
                                        case Calendar.THURSDAY:
                                            today = getString(R.string.thu_const);
                                            break;
                                        case Calendar.FRIDAY:
                                            today = getString(R.string.fri_const);
                                            break;
                                        case Calendar.SATURDAY:
                                            today = getString(R.string.sat_const);
                                            break;
                                    }

                                    // A row may list several days; containing today's constant is
                                    // enough.
                                    if (c.getString(2).contains(today)) {
                                        // Pin the date to 1 February 1970 while keeping the current
                                        // time of day, so the slot bounds in columns 3 and 4 are
                                        // compared as times on that fixed date. For example, 08:30
                                        // today becomes 08:30 on 1 February 1970.
                                        cal.set(Calendar.DAY_OF_MONTH, 1);
                                        cal.set(Calendar.MONTH, Calendar.FEBRUARY);
                                        cal.set(Calendar.YEAR, 1970);
                                        // Both bounds are inclusive. A slot from 08:00 to 09:00 on
                                        // the pinned date accepts 08:00 and 09:00 exactly.
                                        if (c.getLong(3) <= cal.getTimeInMillis() && c.getLong(4) >= cal.getTimeInMillis()) {
                                            type = c.getString(1);
                                            startGPSTracking();
                                            // This break leaves the do-while loop, so only the
                                            // first matching schedule row sets type and starts
                                            // tracking.
                                            break;
                                        }
                                    }
                                } while (c.moveToNext());
                            }
                            c.close();
                        }
                    }
                    // In-vehicle readings below 70 still count toward the strongest activity while
                    // a trip is in progress.
                    if(((MileageBuddyApplication) getApplication()).asrTripInProgress)
                    {
                        // The comparison is strict, so on equal confidence the activity listed
                        // earlier keeps the top spot.
                        if(activity.getConfidence()>highest)
                        {
                            highest=activity.getConfidence();
                            currentHigh="IN_VEHICLE";
                        }
                    }
                    break;
                }
                case DetectedActivity.ON_BICYCLE: {
                    if(((MileageBuddyApplication) getApplication()).asrTripInProgress)
                    {
                        if(activity.getConfidence()>highest)
                        {
                            highest=activity.getConfidence();
                            currentHigh="ON_BICYCLE";
                        }
                    }
                    break;
                }
                case DetectedActivity.ON_FOOT: {
                    // Only ON_FOOT and WALKING set current70; other activities never do.
                    if( activity.getConfidence() >= 70 )
                    {
                        current70="ON_FOOT";
                    }
                    if(((MileageBuddyApplication) getApplication()).asrTripInProgress)
                    {
                        if(activity.getConfidence()>highest)
                        {
                            highest=activity.getConfidence();
                            currentHigh="ON_FOOT";
                        }
                    }
                    break;
                }
                case DetectedActivity.RUNNING: {
                    if(((MileageBuddyApplication) getApplication()).asrTripInProgress)
                    {
                        if(activity.getConfidence()>highest)
                        {
                            highest=activity.getConfidence();
                            currentHigh="RUNNING";
                        }
                    }
                    break;
                }
                case DetectedActivity.STILL: {
                    if(((MileageBuddyApplication) getApplication()).asrTripInProgress)
                    {
                        if(activity.getConfidence()>highest)
                        {
                            highest=activity.getConfidence();
                            currentHigh="STILL";
                        }
                    }
                    break;
                }
                case DetectedActivity.TILTING: {
                    if(((MileageBuddyApplication) getApplication()).asrTripInProgress)
                    {
                        if(activity.getConfidence()>highest)
                        {
                            highest=activity.getConfidence();
                            currentHigh="TILTING";
                        }
                    }
                    break;
                }
                case DetectedActivity.WALKING: {
                    if( activity.getConfidence() >= 70 )
                    {
                        current70="WALKING";
                    }
                    if(((MileageBuddyApplication) getApplication()).asrTripInProgress)
                    {
                        if(activity.getConfidence()>highest)
                        {
                            highest=activity.getConfidence();
                            currentHigh="WALKING";
                        }
                    }
                    break;
                }
                case DetectedActivity.UNKNOWN: {
                    if(((MileageBuddyApplication) getApplication()).asrTripInProgress)
                    {
                        if(activity.getConfidence()>highest)
                        {
                            highest=activity.getConfidence();
                            currentHigh="UNKNOWN";
                        }
                    }
                    break;
                }
            }
        }

        // Three rules end a trip. First, two handled results in a row with a foot activity at 70
        // or more. Second, the last three strongest readings are all walking, on foot or tilting.
        // Third, none of the last five is IN_VEHICLE.
        if(((MileageBuddyApplication) getApplication()).asrTripInProgress) {
            //stop GPS tracking and notifications
            if (current70.equals("WALKING") || current70.equals("ON_FOOT")) {
                // Example: last70 is WALKING and this result gives ON_FOOT at 80, so tracking
                // stops at once and the history below is not updated.
                if(((MileageBuddyApplication) getApplication()).last70.equals("WALKING") || ((MileageBuddyApplication) getApplication()).last70.equals("ON_FOOT")){
                    stopGPSTracking();
                    return;
                }
                ((MileageBuddyApplication) getApplication()).last70=current70;
            }
            else {
                ((MileageBuddyApplication) getApplication()).last70="";
            }

            ((MileageBuddyApplication) getApplication()).lastHighs.add(currentHigh);

            // The history keeps at most five entries, dropping the oldest, so the five-reading
            // rule always looks at the latest window.
            if (((MileageBuddyApplication) getApplication()).lastHighs.size()>5)
                ((MileageBuddyApplication) getApplication()).lastHighs.remove(0);

            boolean canTurnOff=false;

            // Example: [STILL, IN_VEHICLE, WALKING, TILTING, ON_FOOT] gives true, because the last
            // three all qualify. Any other value among them resets the flag and stops the scan.
            if (((MileageBuddyApplication) getApplication()).lastHighs.size()>=3){
                //last three highs walking, on foot or tilting
                for (int i=(((MileageBuddyApplication) getApplication()).lastHighs.size()-1);i>=(((MileageBuddyApplication) getApplication()).lastHighs.size()-3);i--){
                    String lastH = ((MileageBuddyApplication) getApplication()).lastHighs.get(i);
                    if (lastH.equals("WALKING") || lastH.equals("ON_FOOT") || lastH.equals("TILTING")){
                        canTurnOff=true;
                    }
                    else{
                        canTurnOff=false;
                        break;
                    }
                }
            }

            //otherwise no vehicle in the last five highs
            if (!canTurnOff && ((MileageBuddyApplication) getApplication()).lastHighs.size()>=5) {
                // Runs only if the three-reading rule failed. Example: [STILL, STILL, UNKNOWN,
                // RUNNING, STILL] holds no IN_VEHICLE, so the trip may end.
                for (int i = (((MileageBuddyApplication) getApplication()).lastHighs.size() - 1); i >= (((MileageBuddyApplication) getApplication()).lastHighs.size() - 5); i--) {
                    String lastH = ((MileageBuddyApplication) getApplication()).lastHighs.get(i);
                    if (lastH.equals("IN_VEHICLE")) {
                        canTurnOff = false;
                        break;
                    } else {
                        canTurnOff = true;
                    }
                }
            }

            // stopGPSTracking only connects a client; the arrival is saved later in onConnected.
            if(canTurnOff){
                stopGPSTracking();
            }

        }

    }

    /**
     * Tracking starts only if the GPS provider is on. When it is off, or the check throws, a
     * no-GPS notification is posted and no client is built, so no trip begins.
     */
    private void startGPSTracking(){
        try{
            LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = service
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Check if enabled and if not notify the user
            if (!enabled) {
                //turn on notification here
                createNotiNoGps();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();

            //turn on notification here
            createNotiNoGps();
            return;
        }

        // This service receives the connection callbacks, so the rest of the start happens in
        // onConnected once the client connects.
        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(this);
        clientBuilder.addConnectionCallbacks(this);
        clientBuilder.addOnConnectionFailedListener(this);
        clientBuilder.addApi(LocationServices.API);
        clientBuilder.addApi(ActivityRecognition.API);
        mGoogleApiClient = clientBuilder.build();

        // Clears the stored coordinates and sets the stored GPS distance to 0, so the distance
        // read at arrival belongs only to the new trip.
        SPObj_loc_edit = SPObj_loc.edit();
        SPObj_loc_edit.putFloat(this.getString(R.string.SPCLongitude), 0);
        SPObj_loc_edit.putFloat(this.getString(R.string.SPCLatitude), 0);
        SPObj_loc_edit.apply();

        // Open Shared Preference for GPS tracking
        SPObj_loc_edit = SPObj_loc.edit();
        SPObj_loc_edit.putFloat(getString(R.string.SPCGPSDist), (float) 0);
        SPObj_loc_edit.apply();

        // connect is asynchronous; this method returns right away and onConnected finishes the
        // start.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

    }

    /**
     * Only called while asrTripInProgress is true, so onConnected takes its arrival branch for
     * this client. A new DatabaseInterface is needed for saveTrip's lookups.
     */
    private void stopGPSTracking(){
        dbInter = new DatabaseInterface(this);

        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(this);
        clientBuilder.addConnectionCallbacks(this);
        clientBuilder.addOnConnectionFailedListener(this);
        clientBuilder.addApi(LocationServices.API);
        clientBuilder.addApi(ActivityRecognition.API);
        mGoogleApiClient = clientBuilder.build();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

    }

    /**
     * Chooses departure or arrival from the application's asrTripInProgress flag. Either way it
     * ends in popAddress and then saveTrip.
     */
    @Override
    public void onConnected(Bundle connectionHint) {

        SPObj_loc = this.getSharedPreferences(
                getString(R.string.SPLoc), MODE_PRIVATE);

        if (!((MileageBuddyApplication) getApplication()).asrTripInProgress) {
            LocationRequest mLocationRequest = new LocationRequest();

            // Asks for high-accuracy fixes every 5 seconds, delivered as broadcasts to
            // LocationReceiver instead of a callback on this short-lived service.
            mLocationRequest.setInterval(5000);
            mLocationRequest.setFastestInterval(5000);
            mLocationRequest.setPriority(
                    LocationRequest.PRIORITY_HIGH_ACCURACY);

            Intent intent = new Intent(ActivityRecognizedService.this, LocationReceiver.class);
            // FLAG_CANCEL_CURRENT replaces any earlier location PendingIntent with this request
            // code.
            PendingIntent locationIntent = PendingIntent.getBroadcast(ActivityRecognizedService.this, LOC_RECEIVER_INTENT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationIntent);

            SharedPreferences SPObj_veh = this.getSharedPreferences(getString(R.string.SPVehId), MODE_PRIVATE);
            // Falls back to the first vehicle in the database when none is saved. getFirstVehID
            // runs either way, because Java evaluates the default argument before the call.
            vehId = SPObj_veh.getString(getString(R.string.SPCVehId), dbInter.getFirstVehID());
            dep_odo = dbInter.getmaxOdoForTrip(vehId);
            dep_time = System.currentTimeMillis();

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(dep_time);
            myDepDate = c.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, so a March departure stores 2.
            myDepMonthInt = c.get(Calendar.MONTH);
            myDepYear = c.get(Calendar.YEAR);
            // HOUR_OF_DAY gives 0 to 23, so 3 pm is stored as 15.
            myDepHour = c.get(Calendar.HOUR_OF_DAY);
            myDepMin = c.get(Calendar.MINUTE);

            // type was set by the matching schedule row in handleDetectedActivities.
            rate = dbInter.getRate(type);
            popAddress("dep");
        }
        else{
            arr_time = System.currentTimeMillis();
            // The distance stored in preferences over the trip becomes the trip distance.
            dist = SPObj_loc.getFloat(getString(R.string.SPCGPSDist), 0);
            popAddress("arr");
        }
    }

    /**
     * Empty: a suspended connection does nothing, and the trip step waits for onConnected.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Empty: if the connection fails, onConnected never runs and this start or end is not saved.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Inside this method, type is the "dep" or "arr" argument and hides the trip-type field. With
     * no last known location it returns without saving anything.
     */
    protected void popAddress(String type){
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (mLastLocation != null) {
            // Fixes worse than 100 m skip the name lookup, and the trip is saved with whatever
            // name the field already holds.
            if(mLastLocation.getAccuracy()<=100) {
                // Rounds to three decimals so it can match saved places exactly. For example,
                // 51.50735 becomes 51507.35, then 51507, then 51.507.
                double lat = Math.round(mLastLocation.getLatitude() * 1000);
                lat = lat / 1000;

                double longi = Math.round(mLastLocation.getLongitude() * 1000);
                longi = longi / 1000;

                Cursor c = dbInter.getLocs();

                if (c.moveToFirst()) {
                    do {
                        // Columns 2 and 3 of a saved place hold its rounded latitude and
                        // longitude; the match uses exact double equality.
                        if (lat == c.getDouble(2) && longi == c.getDouble(3)) {
                            if (type.equals("dep")) {
                                dep_loc = c.getString(1);
                                // Commas are removed from every place name stored on the trip.
                                dep_loc = dep_loc.replace(",", "");
                                // The cursor is closed before saveTrip, because this path returns
                                // without reaching the close below.
                                c.close();
                                saveTrip("start");
                                return;
                            } else {
                                arr_loc = c.getString(1);
                                arr_loc = arr_loc.replace(",", "");
                                c.close();
                                saveTrip("end");
                                return;
                            }
                        }
                    } while (c.moveToNext());
                }
                c.close();

                // When no saved place matches, an address is looked up in a separate service, and
                // the trip is saved only when its result comes back.
                Intent intent = new Intent(this, FetchAddressIntentService.class);

                // The callback captures popAddress's type argument to know whether to save the
                // start or the end.
                ResultReceiver mResultReceiver = new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // 1 marks a successful address lookup
                        if (resultCode == 1) {
                            String address=resultData.getString(getString(R.string.BundleAddressReturned));

                            // A missing or empty address is stored as "", so the trip is still
                            // saved with no place name.
                            if (address != null && !address.isEmpty())
                                address = address.replace(",", "");
                            else
                                address = "";

                            // Only a result code of 1 reaches this point. Any other code saves
                            // nothing, and the trip stays unstarted or unfinished.
                            if(type.equals("dep")){
                                dep_loc=address;
                                saveTrip("start");
                            }
                            else{
                                arr_loc=address;
                                saveTrip("end");
                            }
                        }
                    }
                };

                // The receiver and location go to FetchAddressIntentService as extras under these
                // resource-string keys.
                intent.putExtra(this.getString(R.string.BundleAddressReceiver), mResultReceiver);
                intent.putExtra(this.getString(R.string.BundleLocationForAddress), mLastLocation);
                startService(intent);
            }
            else {
                // Saves using the place name already held, which is "" unless earlier set on this
                // instance.
                if(type.equals("dep")){
                    saveTrip("start");
                }
                else{
                    saveTrip("end");
                }
            }
        }
    }

    /**
     * "start" inserts a new trip and starts activity monitoring. "end" rewrites the stored trip
     * with arrival values and clears all trip state. Both paths record the place name and
     * disconnect the client.
     */
    private void saveTrip(String origin){
        Record aRec = new Record();
        if(origin.equals("start")){
            aRec.setVehID(vehId);
            aRec.setDepDate(dep_time);
            aRec.setDepOdo(dep_odo);
            aRec.setDepLoc(dep_loc);
            // Arrival, parking, toll and deduction start at zero; the end path fills in arrival
            // and the deduction.
            aRec.setArrDate(0);
            aRec.setArrOdo(0);
            aRec.setArrLoc("");
            aRec.setType(type);
            aRec.setParking(0);
            aRec.setToll(0);
            aRec.setRate(rate);
            aRec.setTaxDed(0);
            aRec.setDate(myDepDate);
            aRec.setMonth(myDepMonthInt);
            aRec.setYear(myDepYear);
            aRec.setHour(myDepHour);
            aRec.setMin(myDepMin);
            aRec.setNotes("");

            // addTrip returns the new row id, or -1 on failure. A stored id above 0 marks a trip
            // in progress, and 0 means none, as handleDetectedActivities checks.
            int i=(int)dbInter.addTrip(aRec);
            if(i!=-1){
                SPObj_loc_edit = SPObj_loc.edit();
                SPObj_loc_edit.putInt(this.getString(R.string.SPCTripInProgress), i);
                SPObj_loc_edit.apply();

                ((MileageBuddyApplication) getApplication()).asrTripInProgress=true;
                // The trip-in-progress notification stays shown until a later notification with
                // the same id replaces it.
                createNoti();

                // Activity results come back to this service, and asrTripInProgress now routes
                // them through the 30-second throttle.
                Intent intent2 = new Intent(ActivityRecognizedService.this, ActivityRecognizedService.class);

                PendingIntent pendingIntent = PendingIntent.getService(ActivityRecognizedService.this, ACTIVITY_RECOGNITION_INTENT, intent2, PendingIntent.FLAG_CANCEL_CURRENT);

                // Asks for activity detection about every 30,000 ms, matching the throttle in
                // onHandleIntent.
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient, 30000, pendingIntent);

            }
            // Runs whether or not the insert succeeded. The client is let go after it; the updates
            // asked for above go on through their pending intents.
            addAddressToLoc(dep_loc);
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
        else if(origin.equals("end")){

            //turn location tracking off here
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                // The PendingIntent is rebuilt with the same target and request code as the one
                // registered in onConnected, so removeLocationUpdates finds it.
                Intent intent = new Intent(this, LocationReceiver.class);
                PendingIntent locationIntent = PendingIntent.getBroadcast(this, LOC_RECEIVER_INTENT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationIntent);
            }

            // With no stored trip id the update is skipped, but the reset below still runs.
            int tripInProgress = SPObj_loc.getInt(getString(R.string.SPCTripInProgress), 0);
            if(tripInProgress>0){
                Cursor c = dbInter.findRecord(tripInProgress);

                if (c.moveToFirst()) {
                    // The lookup is by row id, so only the first record in the list is used.
                    List<Record> org_recList = dbInter.getRecordList(c);
                    Record org_aRec = org_recList.get(0);
                    c.close();

                    aRec.setRowID(org_aRec.getRowID());
                    aRec.setVehID(org_aRec.getVehID());
                    aRec.setDepDate(org_aRec.getDepDate());
                    aRec.setDepOdo(org_aRec.getDepOdo());
                    aRec.setDepLoc(org_aRec.getDepLoc());
                    aRec.setArrDate(arr_time);
                    // Example: departure odometer 12000 and distance 15.5 give an arrival odometer
                    // of 12015.5.
                    aRec.setArrOdo(org_aRec.getDepOdo() + dist);
                    aRec.setArrLoc(arr_loc);
                    aRec.setType(org_aRec.getType());
                    aRec.setParking(org_aRec.getParking());
                    aRec.setToll(org_aRec.getToll());
                    aRec.setRate(org_aRec.getRate());
                    // Deduction is rate times distance, plus parking and toll. Example: rate 0.5,
                    // distance 20, parking 3 and toll 2 give 15.
                    aRec.setTaxDed((org_aRec.getRate() * dist) + org_aRec.getParking() + org_aRec.getToll());
                    aRec.setDate(org_aRec.getDate());
                    aRec.setMonth(org_aRec.getMonth());
                    aRec.setYear(org_aRec.getYear());
                    aRec.setHour(org_aRec.getHour());
                    aRec.setMin(org_aRec.getMin());
                    aRec.setNotes(org_aRec.getNotes());

                    //update here
                    if(dbInter.updateTrip(org_aRec,aRec)!=-1){
                        //give completion notification
                        createCompleteTripNoti();

                        ((MileageBuddyApplication) getApplication()).sendEvent(getString(R.string.as_trip_made), "Auto Start Trip Made");
                    }

                } else {
                    // No record was found for the stored id, so the user is told the trip was not
                    // saved.
                    c.close();
                    createTripNotSavedNoti();
                }
            }
            // Clears the stored id and the application's trip flag and history, so the next
            // confident in-vehicle reading can start a new trip.
            SPObj_loc_edit = SPObj_loc.edit();
            SPObj_loc_edit.putInt(this.getString(R.string.SPCTripInProgress), 0);
            SPObj_loc_edit.apply();
            ((MileageBuddyApplication) getApplication()).asrTripInProgress=false;
            ((MileageBuddyApplication) getApplication()).last70="";
            ((MileageBuddyApplication) getApplication()).lastHighs=new ArrayList<>();
            addAddressToLoc(arr_loc);
            // Disconnected only now, as addAddressToLoc stores the arrival place only through a
            // connected client.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * Saves a place name against rounded coordinates. It does nothing for an empty name, a
     * disconnected client, a missing fix or accuracy worse than 25 m.
     */
    private void addAddressToLoc(String loc) {
        if (loc != null && !loc.isEmpty() && mGoogleApiClient.isConnected()) {
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // This threshold is stricter than the 100 m one in popAddress, so only precise fixes
            // add or rename places.
            if (mLastLocation != null && mLastLocation.getAccuracy() <= 25) {
                double lat = Math.round(mLastLocation.getLatitude() * 1000);
                lat = lat / 1000;

                double longi = Math.round(mLastLocation.getLongitude() * 1000);
                longi = longi / 1000;

                Cursor c = dbInter.getLocs();

                if (c.moveToFirst()) {
                    do {
                        if (lat == c.getDouble(2) && longi == c.getDouble(3)) {
                            // Column 1 holds the place name; column 0 is the row id.
                            String oldLoc = c.getString(1);
                            // If the saved name already matches, nothing is written.
                            if (loc.equals(oldLoc)) {
                                c.close();
                                return;
                            } else {
                                // If the name differs, the existing row at these coordinates is
                                // renamed instead of a duplicate being added.
                                int rowID = c.getInt(0);
                                c.close();
                                dbInter.updateLoc(loc, rowID);
                                return;
                            }
                        }
                    } while (c.moveToNext());
                }
                c.close();

                // No saved place has these rounded coordinates, so a new one is inserted.
                dbInter.addLoc(loc, lat, longi);
                return;
            }
        }
    }

    /**
     * Tapping the notification opens MainActivity with the half-trip extra. Its action button
     * opens MainActivity with the end-trip action. Both PendingIntents use request code 0 but stay
     * separate because only the second intent has an action.
     */
    private void createNoti(){

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(getString(R.string.BundleHalfTripNoti), true);

        // FLAG_ONE_SHOT lets the content intent be used only once.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        Intent endIntent = new Intent(this, MainActivity.class);
        endIntent.setAction(getString(R.string.BundleHalfTripNotiEnd));
        PendingIntent pIntentEnd = PendingIntent.getActivity(this, 0, endIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action.Builder nab = new NotificationCompat.Action.Builder(R.drawable.ic_stop_trip, getString(R.string.end_trip), pIntentEnd);
        NotificationCompat.Action na = nab.build();

        nb = new NotificationCompat.Builder(this);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        nb.setSmallIcon(R.drawable.ic_trip_noti);
        nb.setContentIntent(pIntent);
        nb.addAction(na);
        nb.setContentTitle(getString(R.string.trip_in_progress));

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        //set the above bm here
        nb.setLargeIcon(bm);

        mNotificationManager.notify(tripNoti, nb.build());
    }

    /**
     * Shows the trip distance with at most two decimals and a '.' separator in any locale: 7.5
     * prints as "7.5" and 10.0 as "10".
     */
    private void createCompleteTripNoti(){

        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        dfs.setDecimalSeparator('.');
        DecimalFormat df2 = new DecimalFormat( "0.##",dfs);


        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(getString(R.string.BundleTripCompleteNoti), true);

        // The other notifications use the same request code 0 and action-less MainActivity intent,
        // so FLAG_UPDATE_CURRENT replaces the extras of any such PendingIntent still pending.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        nb = new NotificationCompat.Builder(this);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        nb.setSmallIcon(R.drawable.ic_trip_noti);
        nb.setContentIntent(pIntent);
        nb.setContentTitle(getString(R.string.trip_complete));
        nb.setAutoCancel(true);

        SharedPreferences SPObj_set = this.getSharedPreferences(getString(R.string.SPSettings), MODE_PRIVATE);
        // The unit comes from settings, defaulting to the miles string. Only the label changes;
        // dist is shown as stored.
        String distUnt = SPObj_set.getString(getString(R.string.SPCDist), getString(R.string.miles));

        nb.setContentText(getString(R.string.trip_distance) + df2.format(dist) + " " + distUnt);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        //set the above bm here
        nb.setLargeIcon(bm);

        mNotificationManager.notify(tripNoti, nb.build());
    }

    /**
     * Posted when GPS is off or cannot be checked; tapping it opens MainActivity and dismisses it.
     */
    private void createNotiNoGps(){

        Intent intent = new Intent(this, MainActivity.class);

        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        nb = new NotificationCompat.Builder(this);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        nb.setSmallIcon(R.drawable.ic_trip_noti);
        nb.setContentIntent(pIntent);
        nb.setContentTitle(getString(R.string.enable_GPS_title));

        nb.setContentText(getString(R.string.no_gps_noti));
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        //set the above bm here
        nb.setLargeIcon(bm);
        nb.setAutoCancel(true);

        mNotificationManager.notify(tripNoti, nb.build());
    }

    /**
     * Posted when the stored trip id has no matching record at the end of a trip.
     */
    private void createTripNotSavedNoti(){

        Intent intent = new Intent(this, MainActivity.class);

        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        nb = new NotificationCompat.Builder(this);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        nb.setSmallIcon(R.drawable.ic_trip_noti);
        nb.setContentIntent(pIntent);
        nb.setContentTitle(getString(R.string.trip_complete));
        nb.setContentText(getString(R.string.trip_not_saved));

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        //set the above bm here
        nb.setLargeIcon(bm);
        nb.setAutoCancel(true);

        mNotificationManager.notify(tripNoti, nb.build());
    }


}
