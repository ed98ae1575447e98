/*
 * Drives a trip form that starts, edits or deletes a trip, or creates a new one from an earlier
 * record, with optional GPS tracking of the distance driven. onCreate picks the mode gto and the
 * vehicle from settings, the saved or intent bundle and the open-trip row id kept in SPLoc.
 * onCreateView then fills the fields from a record or from defaults and wires the listeners.
 * onResume reloads the trip types and builds a fresh Google API client. The buttons end in
 * saveTrip, which checks the input, writes through DatabaseInterface, and keeps the open-trip
 * marker, the notification and the application flags in step.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Acts as its own Google API client callback: onConnected may fill the departure place, and
 * onConnectionFailed shows a resolution or an error dialog. The fields below are shared by the
 * view setup, the listeners, onResume and saveTrip, so the order of those calls decides what each
 * one sees.
 */
public class AddTrip extends Fragment implements ConnectionCallbacks, OnConnectionFailedListener{

	/**
	 * Preferences that hold the active vehicle id under SPCVehId. The vehicle spinner writes it,
	 * together with the SPCRegIsSet flag.
	 */
	SharedPreferences SPObj_veh;
	/**
	 * The vehicle every save uses. It starts from the stored preference, falls back to
	 * dbInter.getFirstVehID(), is replaced by the loaded record's vehicle in modes 1 to 4, and is
	 * replaced again by any spinner choice.
	 */
	String vehID;
	DatabaseInterface dbInter;
	Activity mainActivity;
	/**
	 * Row id of the open trip, read from SPCTripInProgress, with 0 meaning none. It is compared
	 * with rowid to decide whether this screen shows the end button, and saveTrip updates both
	 * fields together.
	 */
	int tripInProgress;
	Spinner sp_type;
	/**
	 * Static, so it holds the checkbox from the view most recently built by any AddTrip. Each
	 * onCreateView assigns it again.
	 */
	static CheckBox cbGPS;
	Bundle bundle;
	LinearLayout layoutEndTripFAB, layoutStartTripFAB;
	FloatingActionButton fabStartTrip, fabEndTrip;
	private SharedPreferences SPObj_set;
	private String dist_unt;
	private String curr_unt;
	/**
	 * Departure reading of the loaded record in modes 1 and 2. A new trip sets it to -1000.
	 */
	private float depOdo;
	/**
	 * Request code of the broadcast PendingIntent used for location updates. startLocationUpdates
	 * and stopLocationUpdates both build their intent with this code and the LocationReceiver
	 * target.
	 */
	private static final int LOC_RECEIVER_INTENT = 1212;
	/**
	 * Preferences shared with the location side: the open-trip row id, the track-via-GPS flag, the
	 * last latitude and longitude, and the GPS distance.
	 */
	private SharedPreferences SPObj_loc;
	SharedPreferences.Editor SPObj_loc_edit;
	GoogleApiClient mGoogleApiClient;
	LocationRequest mLocationRequest;
	/**
	 * Static, so it is shared by all instances. It stays true while a resolution or error dialog
	 * is pending, so onConnectionFailed opens no second one, and onDialogDismissed clears it.
	 */
	private static boolean mResolvingError = false;
	
	/**
	 * Runs before the view exists and sets every field that onCreateView reads: units and number
	 * formats, the bundle, the notification manager, the mode gto and the vehicle. It also sets
	 * the action bar title and MainActivity.pos for the chosen mode.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mainActivity = getActivity();
		
		// Empty lists that onCreateView replaces with MainActivity's lists.
		vehid = new ArrayList<String>();
		pic_bmp =  new ArrayList<Bitmap>();
		dbInter = new DatabaseInterface(mainActivity);
		SPObj_veh = mainActivity.getSharedPreferences(getString(R.string.SPVehId), Context.MODE_PRIVATE);
		// Java evaluates the fallback argument first, so getFirstVehID runs even when a vehicle id
		// is already stored.
		vehID = SPObj_veh.getString(getString(R.string.SPCVehId), dbInter.getFirstVehID());
		SPObj_loc = mainActivity.getSharedPreferences(getString(R.string.SPLoc), Context.MODE_PRIVATE);
		SPObj_loc_edit = SPObj_loc.edit();
		SPObj_set = mainActivity.getSharedPreferences(getString(R.string.SPSettings), Context.MODE_PRIVATE);
		String dist = SPObj_set.getString(getString(R.string.SPCDist), getString(R.string.miles));
		curr_unt = SPObj_set.getString(getString(R.string.SPCCurr), getString(R.string.usd));
		
		// Any distance setting other than kilometers, including the miles default, shows the mi
		// unit.
		if (dist.equals(getString(R.string.kilometers))){
			dist_unt = getString(R.string.kms);
		} else {
			dist_unt = getString(R.string.mi);
		}
		// The decimal separator is fixed to a point, so text written by df2 or dfCost parses back
		// with Float.valueOf in any locale. saveTrip depends on this when it rounds readings
		// through df2.
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
		dfs.setDecimalSeparator('.');
		// df2 writes at most two decimals and drops trailing zeros, so 12.5 becomes "12.5" and
		// 12.0 becomes "12". dfCost always writes two decimals, so 12.5 becomes "12.50".
		df2 = new DecimalFormat("0.##", dfs);
		dfCost = new DecimalFormat("0.00", dfs);
		
		// A saved state takes precedence over the intent extras, so a recreated fragment keeps the
		// mode and the record it had.
		if (savedInstanceState != null) {
    		bundle = savedInstanceState;
    	} else {
    		bundle = mainActivity.getIntent().getExtras();
    		// With no extras an empty bundle stands in, so a trip in progress can still be put
    		// into it below.
    		if (bundle == null)
    			bundle = new Bundle();
    	}
		
		// Kept for createNoti, which posts through it.
		mNotificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		
		tripInProgress = SPObj_loc.getInt(getString(R.string.SPCTripInProgress),0);	
		// While a trip is open, its notification is posted again each time this fragment is
		// created.
		if (tripInProgress>0){
			createNoti();
		}		
		
		// A missing BundleGoTo means mode 0, a new trip.
		if (bundle!=null && bundle.containsKey(getString(R.string.BundleGoTo))){
			gto = bundle.getInt(getString(R.string.BundleGoTo));
		} else {
			gto = 0;
		}		
		
		// When no mode is given and a trip is open, the screen switches to editing that trip. The
		// record is loaded into the bundle under BundleRL, where onCreateView looks for it in mode
		// 1. If the row is not found, gto stays 1 without a record, and onCreateView falls back to
		// mode 0.
		if (gto==0 && tripInProgress>0){
			gto = 1;
			Cursor c = dbInter.findRecord(tripInProgress);
    		if (c.moveToFirst()){
    			RecordList aRL = dbInter.getRecordList(c);
    			c.close();
    			dbInter.close();
    			bundle.putParcelable(mainActivity.getString(R.string.BundleRL), aRL);
    			// A BundleTripEndClicked flag becomes endClicked, which onResume turns into one
    			// click on the end button. Removing the flag keeps it out of the state that
    			// onSaveInstanceState stores.
    			if (bundle.getBoolean(getString(R.string.BundleTripEndClicked))) {
    				endClicked = true;
    				bundle.remove(getString(R.string.BundleTripEndClicked));
    			}
    		} 
		}
		// Modes 1 to 4 show and keep the loaded trip's vehicle.
		if (gto!=0 && bundle.containsKey(getString(R.string.BundleRL))){
			vehID = ((RecordList) bundle.getParcelable(getString(R.string.BundleRL))).get(0).getVehID();
		}
		
		// Sets the title and MainActivity.pos for the mode, then invalidateOptionsMenu makes the
		// activity rebuild its menu. Modes 3 and 4 share the add title and use pos 0, like mode 0.
		switch(gto){
    	case 0: 
    		((MainActivity)this.getActivity()).getSupportActionBar().setTitle(getString(R.string.start_trip));
    		MainActivity.pos = 0;
    		mainActivity.invalidateOptionsMenu();
    		break;
    	case 1: 
    		((MainActivity)this.getActivity()).getSupportActionBar().setTitle(getString(R.string.edit_trip));
    		MainActivity.pos = 1;
    		mainActivity.invalidateOptionsMenu();
    		break;
    	case 2:
    		((MainActivity)this.getActivity()).getSupportActionBar().setTitle(getString(R.string.delete_trip));
    		MainActivity.pos = 2;
    		mainActivity.invalidateOptionsMenu();
    		break;
    	case 3:
    		((MainActivity)this.getActivity()).getSupportActionBar().setTitle(getString(R.string.add));
    		MainActivity.pos = 0;
    		mainActivity.invalidateOptionsMenu();
    		break;
    	case 4:
    		((MainActivity)this.getActivity()).getSupportActionBar().setTitle(getString(R.string.add));
    		MainActivity.pos = 0;
    		mainActivity.invalidateOptionsMenu();
    		break;
    	}
    }
	
	/**
	 * Inflates the form, sets up the vehicle picker, the units and the location suggestions, and
	 * fills the fields for the mode. In every mode except 2 it also attaches the listeners. Modes
	 * 1 and 2 show a stored record, mode 0 shows defaults for a new trip, and modes 3 and 4
	 * prefill a new trip from a record.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
        super.onActivityCreated(savedInstanceState);
        View vu = inflater.inflate(R.layout.add_trip, container, false);
		
        Spinner sp_act_veh = (Spinner) vu.findViewById(R.id.spinnerActiveVeh);
        TextView tvAct = (TextView) vu.findViewById(R.id.textViewActVeh);
        ImageView actPic = (ImageView) vu.findViewById(R.id.imageViewPic);
        
        //Get the picture along with vehID to be used in spinner
        vehid = MainActivity.vehid;
		pic_bmp = MainActivity.pic_bmp;
		
		//Create an array adapter and set array adapter to spinner
		if (vehid.size()>1){			
			MyAdapter sp_adapter = new MyAdapter(mainActivity, R.layout.custom_active_veh_spinner, vehid, pic_bmp);
			sp_act_veh.setAdapter(sp_adapter);
			int index = -1;
			for (int i = 0; i < vehid.size(); i++) {
				if (vehid.get(i).equals(vehID)){  
					index = i;
					break;
				}
			} 
			if(index != -1) {
				// Passing false selects the row without animation. The separate picture is hidden
				// because each spinner row draws its own.
				sp_act_veh.setSelection(index,false);
				actPic.setVisibility(View.INVISIBLE);
			} else {
				tvAct.setText(vehID);
				sp_act_veh.setVisibility(View.GONE);
			}
		}
		else{
			tvAct.setText(vehID);
			if (pic_bmp.size()>0){
				if (pic_bmp.get(0) != null){
					Bitmap temp = pic_bmp.get(0);
					if (temp != null){
						actPic.setImageBitmap(temp);
						actPic.setScaleType(ScaleType.CENTER_INSIDE);
						actPic.setAdjustViewBounds(true);
					}
				}
			}
			sp_act_veh.setVisibility(View.GONE);
		}
		
		//Listener when an option is selected
		sp_act_veh.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The vehicle id is read from the selected row view: the spinner's first child is
				// the row layout, and that layout's second child is expected to be the text view.
				// This depends on the child order of custom_active_veh_spinner.
				RelativeLayout rlLay	= (RelativeLayout)parent.getChildAt(0);
				if (rlLay!= null){
					TextView tv_sp_item = (TextView) rlLay.getChildAt(1);
					if (tv_sp_item != null && !tv_sp_item.equals("")){
						// A new trip departs from the chosen vehicle's highest reading.
						if (gto==0 && !vehID.equals(tv_sp_item.getText().toString())){
							temp_dep_odo.setText(df2.format(dbInter.getmaxOdoForTrip(tv_sp_item.getText().toString())));
						}
						// The choice is stored as the active vehicle, so the next screen opens
						// with it, and SPCRegIsSet is set to true.
						vehID = tv_sp_item.getText().toString();
						SharedPreferences.Editor SPObj_veh_edit = SPObj_veh.edit();
						SPObj_veh_edit.putBoolean(getString(R.string.SPCRegIsSet), true);
						SPObj_veh_edit.putString(getString(R.string.SPCVehId), vehID);
						SPObj_veh_edit.apply();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
			
		});
        
        //GUI elements
        sp_type = (Spinner) vu.findViewById(R.id.spinnerType);
        edDepDate = (EditText) vu.findViewById(R.id.editTextDepDate);
        final ImageView ivDepCal = (ImageView) vu.findViewById(R.id.imageViewDepCal);
        temp_dep_odo = (EditText) vu.findViewById(R.id.editTextDepOdo);
        ivMicDepOdo = (ImageView) vu.findViewById(R.id.imageViewMicDepOdo);
        TextView tvDepDistUnt = (TextView) vu.findViewById(R.id.TextViewDepDistUnt);
        temp_dep_loc = (AutoCompleteTextView) vu.findViewById(R.id.ACEditTextDepLoc);
        ivMicDepLoc = (ImageView) vu.findViewById(R.id.imageViewMicDepLoc);
        cbGPS = (CheckBox) vu.findViewById(R.id.checkBoxGPS);
        layoutStartTripFAB = (LinearLayout) vu.findViewById(R.id.layoutStartTripFAB);
        layoutEndTripFAB = (LinearLayout) vu.findViewById(R.id.layoutEndTripFAB);
        fabStartTrip = (FloatingActionButton) vu.findViewById(R.id.fabStartTrip);
        fabEndTrip = (FloatingActionButton) vu.findViewById(R.id.fabEndTrip);
        edArrDate = (EditText) vu.findViewById(R.id.editTextArrDate);
        final ImageView ivArrCal = (ImageView) vu.findViewById(R.id.imageViewArrCal);
        temp_arr_odo = (EditText) vu.findViewById(R.id.editTextArrOdo);
        ivMicArrOdo = (ImageView) vu.findViewById(R.id.imageViewMicArrOdo);
        TextView tvArrDistUnt = (TextView) vu.findViewById(R.id.TextViewArrDistUnt);
        temp_arr_loc = (AutoCompleteTextView) vu.findViewById(R.id.ACEditTextArrLoc);
        ivMicArrLoc = (ImageView) vu.findViewById(R.id.imageViewMicArrLoc);
        tv_dist_traveled_val = (TextView) vu.findViewById(R.id.textViewDistTraveledVal);
        tv_dist_traveled_unit = (TextView) vu.findViewById(R.id.textViewDistTraveledUnit);
        tv_time_traveled_val = (TextView) vu.findViewById(R.id.textViewTimeTraveledVal);
        ed_ded_rate = (EditText) vu.findViewById(R.id.EditTextTaxDeductionRateVal);
        TextView tv_ded_rates_unt = (TextView) vu.findViewById(R.id.textViewTaxDeductionRateUnits);
        edParking  = (EditText) vu.findViewById(R.id.EditTextParking);
        TextView tvParkingUnt = (TextView) vu.findViewById(R.id.textViewParkingUnits);
        edToll  = (EditText) vu.findViewById(R.id.EditTextToll);
        TextView tvTollUnt = (TextView) vu.findViewById(R.id.textViewTollUnits);
        tv_ded_amt_val = (TextView) vu.findViewById(R.id.textViewTaxDeductionAmountVal);
        tv_ded_amt_val_unt = (TextView) vu.findViewById(R.id.textViewTaxDeductionAmountUnits);
        temp_notes = (EditText) vu.findViewById(R.id.EditTextNotes);
       
        //Units in text views
        tvDepDistUnt.setText(dist_unt);
        tvArrDistUnt.setText(dist_unt);
        // The rate unit joins the two units, for example curr_unt + "/" + dist_unt.
        tv_ded_rates_unt.setText(curr_unt+"/"+dist_unt);
        tvParkingUnt.setText(curr_unt);
        tvTollUnt.setText(curr_unt);
        tv_ded_amt_val_unt.setText(curr_unt);
        
        //Set autocompletes of locations
        String[] tripLocs = dbInter.getTripLocations();
        if(tripLocs!=null) {
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_1, tripLocs);
        	temp_dep_loc.setThreshold(0);
        	temp_dep_loc.setAdapter(adapter);
        	temp_arr_loc.setThreshold(0);
        	temp_arr_loc.setAdapter(adapter);
        }
        
        // Modes 1 and 2 show the stored record.
        if (gto==1 || gto==2){
        	RecordList aRL = bundle.getParcelable(getString(R.string.BundleRL));
        	if (aRL!=null){
            	org_aRec = aRL.get(0);
            	rowid = org_aRec.getRowID();
    			
    			// convertCal copies the record's time into the departure fields. updateDepDateDisp
    			// then rebuilds depCal from those fields at whole minutes and writes the date
    			// text.
    			depCal = Calendar.getInstance();
    			depCal.setTimeInMillis(org_aRec.getDepDate());
    			convertCal(depCal,"dep");    		
    			updateDepDateDisp();
    			
    			// An arrival date of 0 means the trip has not ended, so arrCal stays null.
    			// saveTrip's end check relies on that.
    			if (org_aRec.getArrDate() > 0){
    				arrCal = Calendar.getInstance();
    				arrCal.setTimeInMillis(org_aRec.getArrDate());
    				convertCal(arrCal,"arr");
    				updateArrDateDisp();
    			}
    			
    			depOdo = org_aRec.getDepOdo();
    			float arrOdo = org_aRec.getArrOdo();
    			String depLoc = org_aRec.getDepLoc();
    			String arrLoc = org_aRec.getArrLoc();
    			String notes = org_aRec.getNotes();
    			old_type = org_aRec.getType();
    			float parking = org_aRec.getParking();
    			float toll = org_aRec.getToll();
    	        
    			populateTypes();
    			setTypePosFromType(old_type);
    			
    			temp_dep_odo.setText(df2.format(depOdo));
	        	temp_dep_loc.setText(depLoc);
	        	
	        	// An arrival reading of 0 means none, so the field is left empty and no distance
	        	// is shown.
	        	if (arrOdo>0){
	        		temp_arr_odo.setText(df2.format(arrOdo));
	        	}	        		
		        temp_arr_loc.setText(arrLoc);
	        	
	        	temp_notes.setText(notes);
	        	
	        	if (arrOdo>0){
	        		tv_dist_traveled_val.setText(df2.format(arrOdo - depOdo));
	        		tv_dist_traveled_unit.setText(dist_unt);
	        	}
	        	
	        	// Zero parking or toll amounts leave their fields blank, not "0.00".
	        	if (parking>0)
	        		edParking.setText(dfCost.format(parking));
	        	if (toll>0)
	        		edToll.setText(dfCost.format(toll));
	        	
	        	// The GPS box and both trip buttons remain only when this row is the open trip and
	        	// the screen is not in delete mode.
	        	if (tripInProgress!=rowid || gto==2){
	        		cbGPS.setVisibility(View.GONE);
	        		layoutStartTripFAB.setVisibility(View.GONE);
	        		layoutEndTripFAB.setVisibility(View.GONE);
	        	}
	        	
	        	// Delete mode makes every input read-only. Because the listener block below is
	        	// skipped for mode 2, only saveTrip's delete branch acts on this screen.
	        	if (gto==2){
	        		sp_type.setEnabled(false);
		    		sp_type.setFocusable(false);
		    		
		    		ivDepCal.setEnabled(false);
		    		ivDepCal.setFocusable(false);
		    		temp_dep_odo.setEnabled(false);
		    		temp_dep_odo.setFocusable(false);
		    		temp_dep_loc.setEnabled(false);
		    		temp_dep_loc.setFocusable(false);
		    		ivArrCal.setEnabled(false);
		    		ivArrCal.setFocusable(false);
		    		temp_arr_odo.setEnabled(false);
		    		temp_arr_odo.setFocusable(false);
		    		temp_arr_loc.setEnabled(false);
		    		temp_arr_loc.setFocusable(false);
		    		ed_ded_rate.setEnabled(false);
		    		ed_ded_rate.setFocusable(false);
		    		edParking.setEnabled(false);
		    		edParking.setFocusable(false);
		    		edToll.setEnabled(false);
		    		edToll.setFocusable(false);
		    		temp_notes.setEnabled(false);
		    		temp_notes.setFocusable(false);		    		
	        	}
        	} else {
        		// A mode 1 screen with no record falls back to a new trip. Since gto is now 0, the
        		// block below also runs mode 0's setup.
        		gto = 0;
	        	temp_dep_odo.setText(df2.format(dbInter.getmaxOdoForTrip(vehID)));
        	}
        }
        
        // Mode 2 skips this whole block, so none of the listeners below are attached in delete
        // mode.
        if (gto==0 || gto == 1 || gto == 3 || gto==4){
        	 	
        	if (gto == 0){
        		
        		// The type chosen last time is the default. An unknown or empty type falls back to
        		// position 0 through setTypePosFromType.
        		String defTripType = SPObj_set.getString(getString(R.string.SPCLastTripType), "");
        		
        		populateTypes();    	        
    			setTypePosFromType(defTripType);
    			
    			// Departure defaults to the current minute. Note that updateDepDateDisp, called
    			// below, creates depCal from these fields.
    			Calendar c = Calendar.getInstance();
    			myDepDate = c.get(Calendar.DATE);
    		    myDepMonthInt = c.get(Calendar.MONTH);
    		    myDepYear = c.get(Calendar.YEAR);
    		    myDepHour = c.get(Calendar.HOUR_OF_DAY);
    		    myDepMin = c.get(Calendar.MINUTE);
    			
    			// Departure defaults to the highest reading recorded for the vehicle, from
    			// getmaxOdoForTrip.
    			temp_dep_odo.setText(df2.format(dbInter.getmaxOdoForTrip(vehID)));
    			// Sentinels for a new trip. rowid -10 never equals tripInProgress, which is 0 or a
    			// real row id, so onResume does not show the end button until a save assigns a row.
    			depOdo=-1000;
    			rowid=-10;    			    			

    			updateDepDateDisp();
    		} else if (gto == 3 || gto==4) {
    			// Modes 3 and 4 build a new trip from the record in the bundle: its type,
    			// duration, distance, parking and toll are copied, while the departure time and
    			// reading are current.
    			RecordList aRL = bundle.getParcelable(getString(R.string.BundleRL));
    			if (aRL!=null){
	            	org_aRec = aRL.get(0);
	            	rowid = org_aRec.getRowID();
	            	old_type=org_aRec.getType();
	            	
	            	populateTypes();    	        
	            	setTypePosFromType(old_type);
	    			
	    			Calendar c = Calendar.getInstance();
	    			myDepDate = c.get(Calendar.DATE);
	    		    myDepMonthInt = c.get(Calendar.MONTH);
	    		    myDepYear = c.get(Calendar.YEAR);
	    		    myDepHour = c.get(Calendar.HOUR_OF_DAY);
	    		    myDepMin = c.get(Calendar.MINUTE);
	    			
	    			updateDepDateDisp();
	    			// The departure reading is the vehicle's current highest reading, not the
	    			// source record's departure.
	    			float dep_odo = dbInter.getmaxOdoForTrip(vehID);
	    			temp_dep_odo.setText(df2.format(dep_odo));
	            	
	    			if (gto == 3){
			        	String depLoc = org_aRec.getArrLoc();
			        	temp_dep_loc.setText(depLoc);
			        	String arrLoc = org_aRec.getDepLoc();
			        	temp_arr_loc.setText(arrLoc);
		        	} else {
		        		String depLoc = org_aRec.getDepLoc();
			        	temp_dep_loc.setText(depLoc);
			        	String arrLoc = org_aRec.getArrLoc();
			        	temp_arr_loc.setText(arrLoc);
		        	}
	    		    
	    		    //Arrival keeps the original trip's duration
	    		    arrCal = Calendar.getInstance();
	    			// For example, a source trip from 09:00 to 09:45 copied at 14:10 gets an
	    			// arrival of 14:55.
	    			arrCal.setTimeInMillis(c.getTimeInMillis() + ((org_aRec.getArrDate()-org_aRec.getDepDate())));
	    			convertCal(arrCal,"arr");
	    			updateArrDateDisp();
	    			
	    			// The source's distance is added to the new departure. For example, a highest
	    			// reading of 1500 and a source of 1200 to 1230 give an arrival of 1530 and a
	    			// distance of 30.
	    			float arrOdo = dep_odo + (org_aRec.getArrOdo() - org_aRec.getDepOdo());
	        		temp_arr_odo.setText(df2.format(arrOdo));
		        	tv_dist_traveled_val.setText(df2.format(arrOdo - dep_odo));
	        		tv_dist_traveled_unit.setText(dist_unt);
	        		float parking = org_aRec.getParking();
	    			float toll = org_aRec.getToll();
	        		if (parking>0)
	            		edParking.setText(dfCost.format(parking));
	            	if (toll>0)
	            		edToll.setText(dfCost.format(toll));
	            	
	            	// These modes save the trip as finished through saveTrip, so GPS tracking and
	            	// the start and end buttons are hidden.
	            	cbGPS.setVisibility(View.GONE);
	        		layoutStartTripFAB.setVisibility(View.GONE);
	        		layoutEndTripFAB.setVisibility(View.GONE);
	        	}
	        	
    		}
        	
        	//Show DatePicker for Dep Date
        	ivDepCal.setOnClickListener(new View.OnClickListener() {
        		
        		@Override
        		public void onClick(View v) {
        			
        			DialogFragment newFragment = DatePickerFragment.newInstance("dep");
        			newFragment.show(getFragmentManager().beginTransaction(), "datePicker");
        			
        		}
        	});
        	
        	edDepDate.setOnClickListener(new View.OnClickListener(){

        		@Override
        		public void onClick(View v) {
        			
        			DialogFragment newFragment = DatePickerFragment.newInstance("dep");
        			newFragment.show(getFragmentManager().beginTransaction(), "datePicker");
        			
        		}
        		
        	});
        	
        	//Show DatePicker for Arr Date
        	ivArrCal.setOnClickListener(new View.OnClickListener() {
        		
    			@Override
        		public void onClick(View v) {
    				
    				DialogFragment newFragment = DatePickerFragment.newInstance("arr");
        		 	newFragment.show(getFragmentManager().beginTransaction(), "datePicker");

        		}
        	});
        	
        	edArrDate.setOnClickListener(new View.OnClickListener(){

    			@Override
    			public void onClick(View v) {
    				
    				DialogFragment newFragment = DatePickerFragment.newInstance("arr");
        			newFragment.show(getFragmentManager().beginTransaction(), "datePicker");
    				
    			}
        		
        	});
        	
        	//Calculate dist traveled
        	temp_dep_odo.addTextChangedListener(new TextWatcher(){
        		
				@Override
				public void afterTextChanged(Editable s) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Commas are read as points, as saveTrip does. A reading that is not a number,
					// such as a lone point, counts as empty; saveTrip refuses it with its toast.
					String str_arr_odo = temp_arr_odo.getText().toString().replace(",", ".");
					if (str_arr_odo != null && !str_arr_odo.equals("") && isNumber(str_arr_odo)){
						Float arr_odo = Float.valueOf(str_arr_odo);
						if (arr_odo>0){
							String str_dep_odo = s.toString().replace(",", ".");
							if (str_dep_odo != null && !str_dep_odo.equals("") && isNumber(str_dep_odo)){
								Float dep_odo = Float.valueOf(str_dep_odo);
								tv_dist_traveled_val.setText(df2.format(arr_odo-dep_odo));
								tv_dist_traveled_unit.setText(dist_unt);
							} else {
								tv_dist_traveled_val.setText(getString(R.string.not_applicable));
								tv_dist_traveled_unit.setText("");
							}
						}
					}
				}
        		
        	});
        	

        	// Checking the box requires Play services and an enabled GPS provider. It builds a
        	// high-accuracy request every five seconds, stores the flag and connects the client.
        	// Calling setChecked(false) here runs this listener again with false, which stores
        	// false and disconnects.
        	cbGPS.setOnCheckedChangeListener(new OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					if (isChecked){
								if (checkPlayServices()){
									
									mLocationRequest = new LocationRequest();
									mLocationRequest.setInterval(5000);
									mLocationRequest.setFastestInterval(5000);
									mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
									
									// If isProviderEnabled throws, gps_enabled stays false and the
									// GPS provider is treated as switched off.
									boolean gps_enabled = false;
									LocationManager LocMan = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
									try {
										gps_enabled = LocMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
									} catch(Exception ex) {
										ex.printStackTrace();
									}
							 
									if(gps_enabled) {
										SPObj_loc_edit.putBoolean(getString(R.string.SPCTrackViaGPS), true);
										SPObj_loc_edit.apply();
										trackViaGPS = true;
										if (mGoogleApiClient!=null){
											mGoogleApiClient.connect();
											// During a running trip, the visible end button shows
											// that tracking must restart. The stored point and
											// distance are cleared, and updates start one second
											// later; startLocationUpdates does nothing unless the
											// client is connected by then.
											if (layoutEndTripFAB.getVisibility()==View.VISIBLE){
												SPObj_loc_edit.putFloat(getString(R.string.SPCLongitude), 0);
												SPObj_loc_edit.putFloat(getString(R.string.SPCLatitude), 0);
												SPObj_loc_edit.apply();
							   			   							   			
												SPObj_loc_edit.putFloat(getString(R.string.SPCGPSDist), 0);
												SPObj_loc_edit.apply();
												Handler handler = new Handler();
											    handler.postDelayed(new Runnable() {
											         public void run() {
											        	 startLocationUpdates();
											         }
											    }, 1000);
											}
										} else {
											Toast.makeText(mainActivity, getString(R.string.google_api_not_connected), Toast.LENGTH_LONG).show();
											cbGPS.setChecked(false);
											SPObj_loc_edit.putBoolean(getString(R.string.SPCTrackViaGPS), false);
											SPObj_loc_edit.apply();
											trackViaGPS = false;
										}
									} else {
										cbGPS.setChecked(false);
										SPObj_loc_edit.putBoolean(getString(R.string.SPCTrackViaGPS), false);
										SPObj_loc_edit.apply();
										trackViaGPS = false;
										// A dialog asks the user to turn GPS on. The box stays
										// unchecked, so after turning GPS on the user must check
										// it again.
										BuyProVersionDialog bpvd = new BuyProVersionDialog(
												"Connect GPS",
												getString(R.string.enable_GPS_title),
												getString(R.string.enable_GPS_msg));
										bpvd.show(getFragmentManager(),
												"Connect GPS");
									}
								} else {
									cbGPS.setChecked(false);
								}
					} else {
						// Unchecking stores the flag, stops updates while the client is connected,
						// and then disconnects.
						SPObj_loc_edit.putBoolean(getString(R.string.SPCTrackViaGPS), false);
						SPObj_loc_edit.apply();
						trackViaGPS = false;
						stopLocationUpdates();
						if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
							mGoogleApiClient.disconnect();
						}
					}
				}
        		
        	});
        	
        	//automatically calculate distance on a change to the arr_odo
			temp_arr_odo.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Read as in the departure watcher above.
					String str_dep_odo = temp_dep_odo.getText().toString().replace(",", ".");
					if (str_dep_odo != null && !str_dep_odo.equals("") && isNumber(str_dep_odo)){
						Float dep_odo = Float.valueOf(str_dep_odo);
						if (dep_odo>=0){
							String str_arr_odo = s.toString().replace(",", ".");
							if (str_arr_odo != null && !str_arr_odo.equals("") && isNumber(str_arr_odo)){
								Float arr_odo = Float.valueOf(str_arr_odo);
								tv_dist_traveled_val.setText(df2.format(arr_odo-dep_odo));
								tv_dist_traveled_unit.setText(dist_unt);
							} else {
								tv_dist_traveled_val.setText(getString(R.string.not_applicable));
								tv_dist_traveled_unit.setText("");
							}
						}
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
					
				}
	        	
	        });
			
        	temp_dep_loc.addTextChangedListener(new TextWatcher(){

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				// Commas are removed from a typed place. For example, "A, B" becomes "A B". The
				// setText call fires this watcher again, but that pass finds no comma and stops.
				@Override
				public void afterTextChanged(Editable s) {
					String result = s.toString().replace(",","");
					if (!s.toString().equals(result)){
						temp_dep_loc.setText(result);
						temp_dep_loc.setSelection(result.length());
						Toast.makeText(mainActivity, getString(R.string.loc_comma_err), Toast.LENGTH_SHORT).show();
					}
				}
        		
        	});
        	
        	temp_arr_loc.addTextChangedListener(new TextWatcher(){

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					String result = s.toString().replace(",","");
					if (!s.toString().equals(result)){
						temp_arr_loc.setText(result);
						temp_arr_loc.setSelection(result.length());
						Toast.makeText(mainActivity, getString(R.string.loc_comma_err), Toast.LENGTH_SHORT).show();
					}
				}
        		
        	});
        	
        	// With GPS on, starting needs a connected client. saveTrip("start") with no arrival
        	// either inserts the row (mode 0) or updates it (mode 1) and marks it open. The typed
        	// departure place is then saved for the current position, and the buttons swap.
        	fabStartTrip.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (trackViaGPS){
						if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
							if (saveTrip("start")!=-1){
								// Clears the last stored position and the GPS distance before
								// updates begin, so the distance LocationReceiver adds counts only this
								// trip.
								SPObj_loc_edit.putFloat(getString(R.string.SPCLongitude), 0);
								SPObj_loc_edit.putFloat(getString(R.string.SPCLatitude), 0);
								SPObj_loc_edit.apply();
								SPObj_loc_edit.putFloat(getString(R.string.SPCGPSDist), 0);
								SPObj_loc_edit.apply();
								startLocationUpdates();
								String dep_loc = temp_dep_loc.getText().toString();
								if (!dep_loc.isEmpty()){
									// Saves the departure name for the current rounded position,
									// so popAddress can offer it at this spot later.
									addAddressToLoc(dep_loc);
								}
								layoutStartTripFAB.setVisibility(View.INVISIBLE);
								layoutEndTripFAB.setVisibility(View.VISIBLE);
							}
						} else {
							Toast.makeText(v.getContext(), getString(R.string.err_loc_services), Toast.LENGTH_LONG).show();
						}
					} else if (saveTrip("start")!=-1){
						layoutStartTripFAB.setVisibility(View.INVISIBLE);
						layoutEndTripFAB.setVisibility(View.VISIBLE);
					}
				}
			});
        	
        	// Ending fills a blank arrival time with the current minute. With GPS on, it also sets
        	// the arrival reading and place before saving.
        	fabEndTrip.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (edArrDate.getText().toString().isEmpty() || edArrDate.getText().toString().equals("")){
						arrCal = Calendar.getInstance();
						arrCal.setTimeInMillis(System.currentTimeMillis());
						convertCal(arrCal,"arr");
						updateArrDateDisp();
					}
					if (trackViaGPS){
						// The arrival reading is the departure reading plus the GPS distance. For
						// example, 1200 + 15.4 gives an arrival of 1215.4. A departure reading that
						// is not a number leaves the arrival alone, and saveTrip refuses it.
						String str_dep_odo = temp_dep_odo.getText().toString().replace(",", ".");
						if (isNumber(str_dep_odo)){
							float arr_odo = Float.valueOf(str_dep_odo)
									+ SPObj_loc.getFloat(getString(R.string.SPCGPSDist), 0);
							temp_arr_odo.setText(df2.format(arr_odo));
						}
						// A typed arrival place is saved for the current position. A blank one is
						// looked up by popAddress, which may fill it only after saveTrip has run.
						String arr_loc = temp_arr_loc.getText().toString();
						if (!arr_loc.isEmpty()){
							addAddressToLoc(arr_loc);
						} else {
							popAddress("arr");
						}
						// Updates stop only when the save succeeds, so a refused save keeps
						// tracking.
						if (saveTrip("end")!=-1){
							stopLocationUpdates();
							layoutEndTripFAB.setVisibility(View.INVISIBLE);
							layoutStartTripFAB.setVisibility(View.VISIBLE);
						}
					} else if (saveTrip("end")!=-1){
						layoutEndTripFAB.setVisibility(View.INVISIBLE);
						layoutStartTripFAB.setVisibility(View.VISIBLE);
					}
				}
			});
			
        	// Each microphone icon is visible only while its field has focus.
        	temp_dep_odo.setOnFocusChangeListener(new OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus){
						ivMicDepOdo.setVisibility(View.VISIBLE);
					} else {
						ivMicDepOdo.setVisibility(View.INVISIBLE);
					}
				}
        		
        	});
        	
        	temp_dep_loc.setOnFocusChangeListener(new OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus){
						ivMicDepLoc.setVisibility(View.VISIBLE);
					} else {
						ivMicDepLoc.setVisibility(View.INVISIBLE);
					}
				}
        		
        	});
        	
        	temp_arr_odo.setOnFocusChangeListener(new OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus){
						ivMicArrOdo.setVisibility(View.VISIBLE);
					} else {
						ivMicArrOdo.setVisibility(View.INVISIBLE);
					}
				}
        		
        	});
        	
        	temp_arr_loc.setOnFocusChangeListener(new OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus){
						ivMicArrLoc.setVisibility(View.VISIBLE);
					} else {
						ivMicArrLoc.setVisibility(View.INVISIBLE);
					}
				}
        		
        	});
			
        	//ImageView listeners to start Voice recognition activity for the 4 elements
        	ivMicDepOdo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startVoiceRecognitionActivity(1);
				}
			});
        	
        	ivMicDepLoc.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startVoiceRecognitionActivity(2);
				}
			});
        	
        	ivMicArrOdo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startVoiceRecognitionActivity(3);
				}
			});
        	
        	ivMicArrLoc.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startVoiceRecognitionActivity(4);
				}
			});
        	
        	//Calculate total tax deduction eligibility
        	tv_dist_traveled_val.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					tv_ded_amt_val.setText(calcTaxDed());
				}
        		
        	});
        	
        	// Tapping the rate field opens the TaxRatesList screen instead of editing the rate.
        	// onResume reloads the types and rates on return.
        	ed_ded_rate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getRidOfKeyboard();
					
					Intent i = new Intent(mainActivity,
							TaxRatesList.class);
					mainActivity.startActivity(i);
				}
			});

        	edParking.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					tv_ded_amt_val.setText(calcTaxDed());
				}
        		
        	});

			edToll.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					tv_ded_amt_val.setText(calcTaxDed());
				}
				
			});

			//Scrolling Text view
			temp_notes.setSelected(true); 
			temp_notes.setMovementMethod(new ScrollingMovementMethod());
			// Returning false lets the notes field handle the touch too. Blocking the parent's
			// interception keeps a surrounding scroll view from taking the drag, so the notes
			// scroll.
			temp_notes.setOnTouchListener(new OnTouchListener() {
			    public boolean onTouch(View v, MotionEvent event) {
			      // Tell the parent view we want this event
			    	temp_notes.getParent().requestDisallowInterceptTouchEvent(true);
			        return false;       
			    }
			  }); 

			// Focus or a tap opens the note dialog with the current text. Its OK button writes the
			// edited text back into temp_notes.
			temp_notes.setOnFocusChangeListener(new OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus){
						DialogFragment noteDialog = NoteDialogFragment.newInstance(temp_notes.getText().toString());
						noteDialog.show(getFragmentManager().beginTransaction(), "note");	
					}
				}
				
			});
			
			temp_notes.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					DialogFragment noteDialog = NoteDialogFragment.newInstance(temp_notes.getText().toString());
					noteDialog.show(getFragmentManager().beginTransaction(), "note");
				}
				
			});

        }
        return vu;
    }	
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The mode and record are kept, so onCreate reads them back from savedInstanceState.
		outState.putAll(bundle);
	}
	
	/**
	 * Runs on every return to the screen. It rebuilds the type list, the spinner and the rate,
	 * recomputes the deduction, builds a new Google API client, restores GPS tracking, sets the
	 * trip buttons, and replays a pending end click.
	 */
	@Override
	public void onResume(){
		super.onResume();			
		
		populateTypes();    	        ///Repopulate types every time AddTrip is opened
        populateTypeSpinner();        ///in case trip types have been deleted
        typeSpinnerSetSel();
        tv_ded_amt_val.setText(calcTaxDed());
        
        // A new client is built on every resume, and the checkbox handler and the save paths use
        // this one. The one from the last resume is let go first.
        if (mGoogleApiClient!=null && mGoogleApiClient.isConnected())
        	mGoogleApiClient.disconnect();
        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(mainActivity);
        clientBuilder.addConnectionCallbacks(this);
        clientBuilder.addOnConnectionFailedListener(this);
        clientBuilder.addApi(LocationServices.API);
        mGoogleApiClient = clientBuilder.build();
        
        // Checking the box runs its listener, which rebuilds the location request and connects
        // the new client. A box still checked from an earlier resume runs no listener, so the new
        // client is connected here.
        if (SPObj_loc.getBoolean(getString(R.string.SPCTrackViaGPS), false)
				||  ((MileageBuddyApplication) mainActivity.getApplication()).asrTripInProgress) {
        	if (cbGPS.isChecked())
        		mGoogleApiClient.connect();
        	cbGPS.setChecked(true);
        }
	
        // Delete mode connects too. stopLocationUpdates acts only on a connected client, so the
        // delete of the open trip can remove its updates once the connection is made.
        if (gto==2 && mGoogleApiClient!=null){
        	mGoogleApiClient.connect();
        }
        
        // Shows the end button when this screen holds the open trip. A new trip's rowid of -10
        // never matches.
        if (tripInProgress==rowid && gto!=2){
        	layoutStartTripFAB.setVisibility(View.INVISIBLE);
    		layoutEndTripFAB.setVisibility(View.VISIBLE);
        }
        
        // Ends the trip as if the end button had been tapped. The tap is posted one second after
        // resume rather than run inside onResume, and only once.
        if (endClicked){
        	endClicked = false;
        	Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		         public void run() {
		            fabEndTrip.performClick();
		         }
		    }, 1000);
        }
	}
	
	/**
	 * Set in onCreate from BundleTripEndClicked and cleared before the delayed click, so the end
	 * click is replayed only once.
	 */
	private boolean endClicked = false;
	/**
	 * Mirrors the stored SPCTrackViaGPS flag. It decides how the start and end buttons save and
	 * which event saveTrip sends.
	 */
	boolean trackViaGPS = false;
	
	/**
	 * Handles only the voice requests 1 to 4 and uses the first match. Spaces are removed from
	 * odometer results, so "12 345" becomes "12345", which must then parse as a number. Place
	 * results are used as spoken, and the place watchers remove any commas.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Check which request we're responding to

		// Make sure the request was successful
		if (requestCode>=1 && requestCode<=4 && resultCode == Activity.RESULT_OK) {
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String match = matches.get(0);

			switch (requestCode) {
			case 1:
				match = match.replaceAll("\\s", "");
				if(isNumber(match))
					temp_dep_odo.setText(match);
				else{
					Toast.makeText(mainActivity, match + getString(R.string.invalid_no_msg), Toast.LENGTH_SHORT)
					.show();
				}
				break;
			case 2:
				temp_dep_loc.setText(match);
				break;
			case 3:
				match = match.replaceAll("\\s", "");
				if(isNumber(match))
					temp_arr_odo.setText(match);
				else{
					Toast.makeText(mainActivity, match + getString(R.string.invalid_no_msg), Toast.LENGTH_SHORT)
					.show();
				}
				break;
			case 4:
				temp_arr_loc.setText(match);
				break;
			}
		}
	}
	
	/**
	 * Does nothing unless the client is connected. FLAG_CANCEL_CURRENT cancels any earlier
	 * PendingIntent with the same request code and intent before it creates a new one.
	 */
	protected void startLocationUpdates() {
		if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
			Intent intent = new Intent(mainActivity, LocationReceiver.class);
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(mainActivity, LOC_RECEIVER_INTENT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, pendingIntent);
		}
	}
	    
	/**
	 * Builds the intent with the same request code and target as startLocationUpdates. Like that
	 * method, it acts only on a connected client, and it also resets the checkbox label.
	 */
	protected void stopLocationUpdates() {
		if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
			Intent intent = new Intent(mainActivity, LocationReceiver.class);
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(mainActivity, LOC_RECEIVER_INTENT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent);
		    cbGPS.setText(getString(R.string.track_via_gps));
		}
	}
	
	/**
	 * Fills the departure or arrival field with a place name for the last known position. It uses
	 * the first stored location whose rounded coordinates match; otherwise it asks
	 * FetchAddressIntentService. Nothing happens with no fix, or with an accuracy radius above 75
	 * metres.
	 */
	protected void popAddress(final String type){
		
		Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (mLastLocation!=null && mLastLocation.getAccuracy()<=75){
			// Coordinates are rounded to three decimals, for example 51.50735 to 51.507, so nearby
			// fixes fall on the same stored point.
			double lat = Math.round(mLastLocation.getLatitude()*1000)/(double)1000;
			double longi = Math.round(mLastLocation.getLongitude()*1000)/(double)1000;
			Cursor c = dbInter.getLocs();		
			if (c.moveToFirst()){
				do {
					// Exact double equality is used. It can match here because addAddressToLoc
					// stores coordinates rounded the same way.
					if ((lat==c.getDouble(2) && longi==c.getDouble(3))){
						String address = c.getString(1);
						if (type.equals("dep")){
							temp_dep_loc.setText(address);
						} else {
							temp_arr_loc.setText(address);
						}
						c.close();
						return;
					}
				} while(c.moveToNext());
			}
			c.close();
			Intent intent = new Intent(mainActivity, FetchAddressIntentService.class);
			// With a null handler, onReceiveResult runs on the thread that sends the result, so
			// the text is set through runOnUiThread. Only result code 1 carries an address.
			intent.putExtra(mainActivity.getString(R.string.BundleAddressReceiver), new ResultReceiver(null){
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == 1){
						final String address = resultData.getString(getString(R.string.BundleAddressReturned));
						mainActivity.runOnUiThread(new Runnable() {
						      @Override
						      public void run() {
						    	  if (type.equals("dep")){
						    		  	temp_dep_loc.setText(address);
						    	  } else {
						    		  	temp_arr_loc.setText(address);
						    	  }
						      }
					    });
					} 
				}
			});
			intent.putExtra(mainActivity.getString(R.string.BundleLocationForAddress), mLastLocation);
			mainActivity.startService(intent);
		}
	}
	
	/**
	 * Stores a typed place name for the current rounded position. If a stored row has the same
	 * point and name, nothing changes; a different name renames that row; with no row at that
	 * point, a new one is added. It needs a connected client and a fix with an accuracy of 75
	 * metres or better.
	 */
	private void addAddressToLoc(String loc){
		if (loc!=null && !loc.isEmpty() && mGoogleApiClient.isConnected()){
			Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (mLastLocation!=null && mLastLocation.getAccuracy()<=75){
				double lat = Math.round(mLastLocation.getLatitude()*1000)/(double)1000;
				double longi = Math.round(mLastLocation.getLongitude()*1000)/(double)1000;
	    		Cursor c = dbInter.getLocs();		
	    		if (c.moveToFirst()){
	    			do {
	    				if ((lat==c.getDouble(2) && longi==c.getDouble(3))){
	    					// Column 1 holds the place name; column 0 is the row id.
	    					if (loc.equals(c.getString(1))){
	    						c.close();
	    						return;
	    					} else {
	    						dbInter.updateLoc(loc, c.getInt(0));
	    					}
	    					c.close();
	    					return;
	    				}
	    			} while(c.moveToNext());
	    		}
	    		c.close();
	    		dbInter.addLoc(loc, lat, longi);			
			}						
		}
	}
	
	/**
	 * Returns distance times rate, plus parking, plus toll, with two decimals. For example, 30 at
	 * a rate of 0.5, with 4 parking and 1.5 toll, gives "20.50". A distance or rate that does not
	 * parse adds nothing, so a not-applicable distance leaves only parking and toll.
	 */
	private String calcTaxDed(){
		String str_dist_traveled;
		float milage_tax_ded = 0;
		float parking_ded = 0, toll_ded = 0;
			
			str_dist_traveled = tv_dist_traveled_val.getText().toString();
			if (str_dist_traveled != null && !str_dist_traveled.equals("") && isNumber(str_dist_traveled)){
				String tax_ded_rate = ed_ded_rate.getText().toString();
				if (tax_ded_rate != null && !tax_ded_rate.equals("") && isNumber(tax_ded_rate)){
					milage_tax_ded = Float.valueOf(str_dist_traveled)*Float.valueOf(tax_ded_rate);
				}
			}
		
			// Commas are read as points, as saveTrip reads them when it stores parking and toll.
			String parking = edParking.getText().toString().replace(",", ".");
        	if (parking != null && !parking.equals("") && isNumber(parking)){
        		parking_ded = Float.valueOf(parking);
        	}
        	
        	String toll = edToll.getText().toString().replace(",", ".");
        	if (toll != null && !toll.equals("") && isNumber(toll)){
        		toll_ded = Float.valueOf(toll);
        	}
										
			float total_ded = milage_tax_ded+parking_ded+toll_ded;
			return dfCost.format(total_ded);			
	}

	/**
	 * Shared by the buttons and outside callers, with origin "start", "end" or "save". It returns
	 * the new or existing row id, or -1 when the input is refused or the database call fails.
	 * Modes 0, 3 and 4 insert, mode 1 updates, and any other mode deletes rowid.
	 */
	public long saveTrip(String origin){
				
		String temp_dep_odo_str = temp_dep_odo.getText().toString().replace(",", ".");
		String temp_arr_odo_str = temp_arr_odo.getText().toString().replace(",", ".");
		String parking = edParking.getText().toString().replace(",", ".");
		String toll = edToll.getText().toString().replace(",", ".");
		String tax_ded_rate = ed_ded_rate.getText().toString().replace(",", ".");
		String tax_ded = tv_ded_amt_val.getText().toString().replace(",", ".");
		
		// The first type may be the empty placeholder that populateTypes adds when no types exist,
		// and the check below refuses it.
		String type = types.get(type_pos);
		
				if (gto==0 || gto == 1 || gto==3 || gto==4){
					if (type.equals("") || type.isEmpty()) {
						Toast.makeText(mainActivity, getString(R.string.invalid_type), Toast.LENGTH_LONG).show();
					} else if (temp_dep_odo_str.isEmpty() || !isNumber(temp_dep_odo_str)){
						Toast.makeText(mainActivity, getString(R.string.invalid_at_msg1), Toast.LENGTH_LONG).show();
					} else if (origin.equals("end") && (temp_arr_odo_str.isEmpty() || arrCal==null)){
						Toast.makeText(mainActivity, getString(R.string.invalid_at_msg2), Toast.LENGTH_LONG).show();
					} else if (!temp_arr_odo_str.isEmpty() && (!isNumber(temp_arr_odo_str) || Float.parseFloat(temp_arr_odo_str)==0)){
						Toast.makeText(mainActivity, getString(R.string.invalid_at_msg2), Toast.LENGTH_LONG).show();
					} else if (temp_dep_odo_str.length() > 10) {
						Toast.makeText(mainActivity, getString(R.string.invalid_at_msg1), Toast.LENGTH_LONG).show();
					}  else if (!temp_arr_odo_str.isEmpty() && temp_arr_odo_str.length() > 10){
						Toast.makeText(mainActivity, getString(R.string.invalid_at_msg2), Toast.LENGTH_LONG).show();
					} else if (!temp_arr_odo_str.isEmpty() && Float.valueOf(temp_arr_odo_str)<Float.valueOf(temp_dep_odo_str)){
						Toast.makeText(mainActivity, getString(R.string.invalid_at_msg3), Toast.LENGTH_LONG).show();
					} else if (arrCal!=null && arrCal.compareTo(depCal)==-1) {
						Toast.makeText(mainActivity, getString(R.string.invalid_at_msg4), Toast.LENGTH_LONG).show();
					} else {
						// Readings are rounded to two decimals by formatting with df2 and parsing
						// back. For example, 1234.567 becomes 1234.57.
						float new_dep_odo = Float.valueOf(df2.format(Float.valueOf(temp_dep_odo_str)));
						float new_arr_odo = 0;
						long arrDt = 0;
						float tax_ded_amt = 0, parking_amt = 0, toll_amt = 0, tax_ded_rate_amt = 0;
						
				    	if (temp_arr_odo_str!=null && !temp_arr_odo_str.isEmpty()){
				    		if (isNumber(temp_arr_odo_str)){
				    			new_arr_odo = Float.valueOf(df2.format(Float.valueOf(temp_arr_odo_str)));
				    		}
				    	}
						
						if (parking!=null && !parking.isEmpty() && isNumber(parking)){
							parking_amt = Float.valueOf(parking);
				    	}
				    	
				    	if (toll!=null && !toll.isEmpty() && isNumber(toll)){
				    		toll_amt = Float.valueOf(toll);
				    	}
				    	
				    	if (tax_ded_rate!=null && !tax_ded_rate.isEmpty() && isNumber(tax_ded_rate)){
				    		tax_ded_rate_amt = Float.valueOf(tax_ded_rate);
				    	}
				    	
				    	// The stored deduction is parsed from the label, so it is the value
				    	// calcTaxDed last displayed.
				    	if (tax_ded!=null && !tax_ded.isEmpty() && isNumber(tax_ded)){
				    		tax_ded_amt = Float.valueOf(tax_ded);
				    	}
				    	
				    	if (arrCal!=null){
				    		arrDt = arrCal.getTimeInMillis();
				    	}
				    	
				    	Record aRec = new Record();
				    	switch(gto){
				    		case 0:
				    		case 3:
				    		case 4:
				    			aRec.setVehID(vehID);
				    			aRec.setDepDate(depCal.getTimeInMillis());
				    			aRec.setDepOdo(new_dep_odo);
				    			aRec.setDepLoc(temp_dep_loc.getText().toString());
				    			aRec.setArrDate(arrDt);
				    			aRec.setArrOdo(new_arr_odo);
				    			aRec.setArrLoc(temp_arr_loc.getText().toString());
				    			aRec.setType(types.get(type_pos));
				    			aRec.setParking(parking_amt);
				    			aRec.setToll(toll_amt);
				    			aRec.setRate(tax_ded_rate_amt);
				    			aRec.setTaxDed(tax_ded_amt);
				    			// The stored date parts come from the myDep fields, the same ones
				    			// depCal was built from.
				    			aRec.setDate(myDepDate);
				    			aRec.setMonth(myDepMonthInt);
					    		aRec.setYear(myDepYear);
					    		aRec.setHour(myDepHour);
					    		aRec.setMin(myDepMin);
				    			aRec.setNotes(temp_notes.getText().toString());
				    			
				    			int i = (int) dbInter.addTrip(aRec);
				    			if (i != -1) {
				    				// An insert without an arrival becomes the open trip: it is
				    				// saved in SPCTripInProgress, notified, and switched to mode
				    				// 1. The next start or save then updates this row instead of
				    				// inserting another.
				    				if (temp_arr_odo_str == null || temp_arr_odo_str.isEmpty()){
				    					SPObj_loc_edit.putInt(getString(R.string.SPCTripInProgress), i);
				    					SPObj_loc_edit.apply();
				    					tripInProgress = i;
				    					rowid = i;
				    					createNoti();
				    					gto = 1;
				    					if (origin.equals("start"))
				    						Toast.makeText(mainActivity, getString(R.string.trip_started), Toast.LENGTH_LONG).show();
				    					else
				    						Toast.makeText(mainActivity, getString(R.string.rec_upd_suc), Toast.LENGTH_LONG).show();
				    				} else {
				    					// A finished trip saved with origin "save" stops tracking
				    					// and, in mode 0, stores the arrival place. It then
				    					// disconnects and replaces this screen with FuelLog.
				    					if (origin.equals("save")){
				    						stopLocationUpdates();
				    						if (gto == 0){
				    							String arr_loc = temp_arr_loc.getText().toString();
						    					if (!arr_loc.isEmpty()){
						    						addAddressToLoc(arr_loc);
						    					}
				    						}
				    						if (mGoogleApiClient!=null && mGoogleApiClient.isConnected())
				    							mGoogleApiClient.disconnect();
				    						FragmentManager fm = getFragmentManager();
				    						FragmentTransaction ft = fm.beginTransaction();
				    						ft.replace(R.id.main_frame, new FuelLog());
				    						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				    						ft.commit();
				    						
				    						((MainActivity)getActivity()).ab.setTitle(getString(R.string.log));
				    						((MainActivity)getActivity()).highlightAtStart = getString(R.string.log);
				    						((MainActivity)getActivity()).resetAll();				    						
				    					}
				    					// A finished insert clears the open-trip marker and the
				    					// application's trip state: asrTripInProgress, last70 and
				    					// lastHighs.
				    					SPObj_loc_edit.putInt(getString(R.string.SPCTripInProgress), 0);
				    					SPObj_loc_edit.apply();
				    					tripInProgress = 0;
				    					rowid = i;
				    					if (gto==0)
					    					gto=1;
				    					
				    					((MileageBuddyApplication) mainActivity.getApplication()).asrTripInProgress = false;
				    					((MileageBuddyApplication) mainActivity.getApplication()).last70 = "";
						    			((MileageBuddyApplication) mainActivity.getApplication()).lastHighs = new ArrayList<>();
				    					
				    					Toast.makeText(mainActivity, getString(R.string.trip_complete), Toast.LENGTH_LONG).show();				    					
				    				}
				    				
									// Each successful insert increments the SPAppCount trip count
									// and sends it with an event. The event depends on the GPS
									// flag and on gto as the steps above left it; an insert in
									// mode 0 has already moved gto to 1.
									SharedPreferences SPObj_appCount = mainActivity.getSharedPreferences(getString(R.string.SPAppCount), Context.MODE_PRIVATE);
				    				SharedPreferences.Editor SPObj_appCount_edit = SPObj_appCount.edit();
									int tripCount = SPObj_appCount.getInt(getString(R.string.SPCTripCount), 0);
									tripCount++;
									SPObj_appCount_edit.putInt(getString(R.string.SPCTripCount), tripCount);
				    				SPObj_appCount_edit.apply();
				    				
				    				if (trackViaGPS){
				    					((MileageBuddyApplication) mainActivity.getApplication()).sendEvent(getString(R.string.event_add_gps_trip), tripCount+"");
				    				} else if (gto==3){
				    					((MileageBuddyApplication) mainActivity.getApplication()).sendEvent(getString(R.string.event_return_trip), tripCount+"");
				    				} else if (gto==4){
				    					((MileageBuddyApplication) mainActivity.getApplication()).sendEvent(getString(R.string.event_copy_trip), tripCount+"");
				    				} else {
				    					((MileageBuddyApplication) mainActivity.getApplication()).sendEvent(getString(R.string.event_add_trip), tripCount+"");
				    				}
				    				return i;
		        				} else {
		        					Toast.makeText(mainActivity, getString(R.string.rec_add_fail), Toast.LENGTH_LONG).show();
		        				}
			    		    	break;
			    		    case 1:
			    		    	// The update keeps rowid and passes the original record with the
			    		    	// new one to updateTrip.
			    		    	aRec.setRowID(rowid);
			    		    	aRec.setVehID(vehID);
				    			aRec.setDepDate(depCal.getTimeInMillis());
				    			aRec.setDepOdo(new_dep_odo);
				    			aRec.setDepLoc(temp_dep_loc.getText().toString());
				    			aRec.setArrDate(arrDt);
				    			aRec.setArrOdo(new_arr_odo);
				    			aRec.setArrLoc(temp_arr_loc.getText().toString());
				    			aRec.setType(types.get(type_pos));
				    			aRec.setParking(parking_amt);
				    			aRec.setToll(toll_amt);
				    			aRec.setRate(tax_ded_rate_amt);
				    			aRec.setTaxDed(tax_ded_amt);
				    			aRec.setDate(myDepDate);
				    			aRec.setMonth(myDepMonthInt);
					    		aRec.setYear(myDepYear);
					    		aRec.setHour(myDepHour);
					    		aRec.setMin(myDepMin);
				    			aRec.setNotes(temp_notes.getText().toString());
				    			
		        				if (dbInter.updateTrip(org_aRec, aRec)!=-1){
		        					// With no arrival, the row stays open and its notification is
		        					// posted again, unless an end click is pending.
		        					if (temp_arr_odo_str == null || temp_arr_odo_str.isEmpty()){
		        						SPObj_loc_edit.putInt(getString(R.string.SPCTripInProgress), rowid);
		        						SPObj_loc_edit.apply();
		        						tripInProgress = rowid;
		        						if (!endClicked)
		        							createNoti();
		        						if (origin.equals("start"))
		        							Toast.makeText(mainActivity, getString(R.string.trip_started), Toast.LENGTH_LONG).show();
		        						else 
		        							Toast.makeText(mainActivity, getString(R.string.rec_upd_suc), Toast.LENGTH_LONG).show();
		        					} else {
		        						// Completing the trip that was in progress cancels its
		        						// notification (tripNoti) and clears the
		        						// in-progress markers.
		        						if (rowid==tripInProgress){
		        							NotificationManager mNotificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
											mNotificationManager.cancel(tripNoti);
		        							SPObj_loc_edit.putInt(getString(R.string.SPCTripInProgress), 0);
			    		    				SPObj_loc_edit.apply();
			    		    				tripInProgress = 0;
			    		    				
			    		    				((MileageBuddyApplication) mainActivity.getApplication()).asrTripInProgress = false;
					    					((MileageBuddyApplication) mainActivity.getApplication()).last70 = "";
							    			((MileageBuddyApplication) mainActivity.getApplication()).lastHighs = new ArrayList<>();
		        						}
		        						if (origin.equals("save")){
		        							stopLocationUpdates();
		        							String arr_loc = temp_arr_loc.getText().toString();
					    					if (!arr_loc.isEmpty()){
					    						addAddressToLoc(arr_loc);
					    					}
					    					if (mGoogleApiClient!=null && mGoogleApiClient.isConnected())
		    									mGoogleApiClient.disconnect();
		        							FragmentManager fm = getFragmentManager();
				    						FragmentTransaction ft = fm.beginTransaction();
				    						ft.replace(R.id.main_frame, new FuelLog());
				    						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				    						ft.commit();
				    						
				    						((MainActivity)getActivity()).ab.setTitle(getString(R.string.log));
				    						((MainActivity)getActivity()).highlightAtStart = getString(R.string.log);
				    						((MainActivity)getActivity()).resetAll();
		        						} else if (origin.equals("end")){
		        							// The screen becomes a new trip's form, as Home opens it,
		        							// so the next start inserts a new trip.
		        							mainActivity.getIntent().putExtra(getString(R.string.BundleGoTo), 0);
		        							// The fresh AddTrip reads the BundleGoTo value of 0
		        							// just put in the activity's intent.
		        							getFragmentManager().beginTransaction().replace(R.id.main_frame, new AddTrip(), "ADDTRIP").commit();
		        						}
		        						
		        						Toast.makeText(mainActivity, getString(R.string.trip_complete), Toast.LENGTH_LONG).show();
		        					}
		        					return rowid;
		        				} else {
		        					Toast.makeText(mainActivity, getString(R.string.rec_upd_fail), Toast.LENGTH_LONG).show();
		        				}
			    		    	
			    		    	break;		
				    	}	
					}
				} else {
							// Reached for gto 2. If the deleted row was the open trip, tracking,
							// the connection, the notification and the open-trip markers are all
							// cleared before the screen switches to FuelLog.
							if (dbInter.deleteTrip(rowid, vehID)!=-1){
								Toast.makeText(mainActivity, getString(R.string.rec_del_suc), Toast.LENGTH_LONG).show();
								if (rowid==tripInProgress){
									stopLocationUpdates();
									if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
										mGoogleApiClient.disconnect();
									}
									NotificationManager mNotificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
									mNotificationManager.cancel(tripNoti);
									SPObj_loc_edit.putInt(getString(R.string.SPCTripInProgress), 0);
				    				SPObj_loc_edit.apply();
				    				tripInProgress = 0;
				    				
				    				((MileageBuddyApplication) mainActivity.getApplication()).asrTripInProgress = false;
			    					((MileageBuddyApplication) mainActivity.getApplication()).last70 = "";
					    			((MileageBuddyApplication) mainActivity.getApplication()).lastHighs = new ArrayList<>();
								}
								FragmentManager fm = getFragmentManager();
	    						FragmentTransaction ft = fm.beginTransaction();
	    						ft.replace(R.id.main_frame, new FuelLog());
	    						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
	    						ft.commit();
	    						
	    						((MainActivity)getActivity()).ab.setTitle(getString(R.string.log));
	    						((MainActivity)getActivity()).highlightAtStart = getString(R.string.log);
	    						((MainActivity)getActivity()).resetAll();
	    						return rowid;
							} else {
								Toast.makeText(mainActivity, getString(R.string.rec_del_fail), Toast.LENGTH_LONG).show();
							}
				}
			// Returned when the input is refused or when the database call fails.
			return -1;
	} 
	
	/**
	 * Posts the open-trip notification under the id tripNoti, replacing any earlier one with that
	 * id. Tapping it opens MainActivity with the BundleHalfTripNoti extra, and its end action
	 * opens MainActivity with the BundleHalfTripNotiEnd action. The two PendingIntents share
	 * request code 0, but the action set on the second keeps them separate.
	 */
	private void createNoti(){
		Intent intent = new Intent(mainActivity, MainActivity.class);
		intent.putExtra(getString(R.string.BundleHalfTripNoti), true);
		PendingIntent pIntent = PendingIntent.getActivity(mainActivity, 0, intent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent endIntent = new Intent(mainActivity, MainActivity.class);
		endIntent.setAction(getString(R.string.BundleHalfTripNotiEnd));
		PendingIntent pIntentEnd = PendingIntent.getActivity(mainActivity, 0, endIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Action.Builder nab = new NotificationCompat.Action.Builder(R.drawable.ic_stop_trip, getString(R.string.end_trip), pIntentEnd);
		NotificationCompat.Action na = nab.build();
		nb = new NotificationCompat.Builder(mainActivity);
		nb.setSmallIcon(R.drawable.ic_trip_noti);
		nb.setContentIntent(pIntent);
		nb.addAction(na);
		nb.setContentTitle(getString(R.string.trip_in_progress));
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		nb.setLargeIcon(bm);
		
		// pass the Notification object to the system
		mNotificationManager.notify(tripNoti, nb.build());
	}
	
	Calendar depCal;
	Calendar arrCal;
	private int myDepYear ;
    private int myDepMonthInt ;
    private int myDepDate ;
    private int myDepHour ;
    private int myDepMin ;
    private int myArrYear ;
    private int myArrMonthInt ;
    private int myArrDate ;
    private int myArrHour ;
    private int myArrMin ;
	
	/**
	 * Copies year, month, day, hour and minute from the calendar into either the departure or the
	 * arrival fields. Any type other than "dep" writes the arrival fields.
	 */
	private void convertCal(Calendar cal, String type){
		if (type.equals("dep")){
			myDepYear = cal.get(Calendar.YEAR);
			myDepMonthInt = cal.get(Calendar.MONTH);
			myDepDate = cal.get(Calendar.DAY_OF_MONTH);
			myDepHour = cal.get(Calendar.HOUR_OF_DAY);
			myDepMin = cal.get(Calendar.MINUTE);
		} else {
			myArrYear = cal.get(Calendar.YEAR);
			myArrMonthInt = cal.get(Calendar.MONTH);
			myArrDate = cal.get(Calendar.DAY_OF_MONTH);
			myArrHour = cal.get(Calendar.HOUR_OF_DAY);
			myArrMin = cal.get(Calendar.MINUTE);
		}		
	}
	
	/**
	 * Builds depCal from the departure fields and writes the text as day-month-year, then
	 * hour:minute. The day and hour are not padded, while the minute is padded to two digits, so 5
	 * shows as "05". The month name uses the default locale.
	 */
	private void updateDepDateDisp(){
		depCal = Calendar.getInstance();
		// Picked times are whole minutes.
		depCal.set(myDepYear, myDepMonthInt, myDepDate, myDepHour, myDepMin, 0);
		depCal.set(Calendar.MILLISECOND, 0);
			String dep_str = String.valueOf(myDepDate) + "-" + depCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + String.valueOf(myDepYear) + ", ";
			String currDate = dep_str + String.valueOf(myDepHour) + ":"
	    		+ String.format("%2s",String.valueOf(myDepMin)).replace(' ', '0');
			
			edDepDate.setText(currDate);
			
			String arrDate = edArrDate.getText().toString();
			// The travel time is recomputed only when the arrival text is set and is not the
			// date_time_val placeholder.
			if (arrDate!=null && !arrDate.equals("") && !arrDate.equals(getString(R.string.date_time_val))){
				long timeTraveled = arrCal.getTimeInMillis() - depCal.getTimeInMillis();
				tv_time_traveled_val.setText(convertMillisecondsToHHMi(timeTraveled));
			}
	}
	
	/**
	 * Builds arrCal from the arrival fields in the same way and recomputes the travel time
	 * whenever a departure text exists.
	 */
	private void updateArrDateDisp(){
		arrCal = Calendar.getInstance();
		arrCal.set(myArrYear, myArrMonthInt, myArrDate, myArrHour, myArrMin, 0);
		arrCal.set(Calendar.MILLISECOND, 0);
			String arr_str = String.valueOf(myArrDate) + "-" + arrCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + String.valueOf(myArrYear) + ", ";
		    String currDate = arr_str + String.valueOf(myArrHour) + ":"
		    		+ String.format("%2s",String.valueOf(myArrMin)).replace(' ', '0');
			edArrDate.setText(currDate);
			
			String depDate = edDepDate.getText().toString();
			if (depDate!=null && !depDate.equals("")){
				long timeTraveled = arrCal.getTimeInMillis() - depCal.getTimeInMillis();
				tv_time_traveled_val.setText(convertMillisecondsToHHMi(timeTraveled));
			}
	}
	
	/**
	 * Splits a duration into whole hours and minutes, dropping the seconds. For example, 5,400,000
	 * ms is 5,400 s, which gives 1 hour and 30 minutes. Hours do not roll over into days, so 26
	 * hours stays 26.
	 */
	public String convertMillisecondsToHHMi(long milliseconds) {
		long seconds = milliseconds / 1000;
		long m, h;
		m = (seconds/60)%60;
		h = seconds/(60*60);
		
		return String.valueOf(h) + getString(R.string.hour_abb) + " "
				+ String.format("%2s",String.valueOf(m)).replace(' ', '0') + getString(R.string.min_abb);
	}
	
	/**
	 * Loads the trip types (column 0) and their rates (column 1) into two parallel lists and adds
	 * add_new with rate 0 at the end. With no types, an empty placeholder comes first. The two
	 * lists always have the same length, so type_pos indexes both.
	 */
	private void populateTypes() {		
		Cursor c = dbInter.getTripTypes();
		types = new ArrayList<String>();
		rates = new ArrayList<Float>();
		if (c.moveToFirst()){
			do {
				types.add(c.getString(0));
				rates.add(c.getFloat(1));
			} while (c.moveToNext());
			types.add(getString(R.string.add_new));
			rates.add(0f);
		} else {
			types.add("");    				
			rates.add(0f);
			types.add(getString(R.string.add_new));
			rates.add(0f);
		}
		c.close();
	}
	
	/**
	 * Attaches a new adapter over types and a listener. Choosing add_new sets type_pos to 0 and
	 * opens TaxRatesList. Choosing another type sets the rate field, recomputes the deduction, and
	 * stores the type as the default for the next new trip.
	 */
	private void populateTypeSpinner(){ 
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String> (mainActivity,
				R.layout.custom_spinner, types);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_type.setAdapter(spinnerAdapter);
        
        sp_type.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The selection is read from the adapter, as a spinner restored after a turn of the
				// device reports it before it has a child view.
				String sel_type = parent.getItemAtPosition(position).toString();
				if (sel_type != null && !sel_type.equals("")) {
					if (sel_type.equals(getString(R.string.add_new))){
						type_pos = 0;
						
						getRidOfKeyboard();
						
						Intent i = new Intent(mainActivity,
								TaxRatesList.class);
						mainActivity.startActivity(i);
						
					} else {
						type_pos = position;
						typeSpinnerSetSel();
						
						tv_ded_amt_val.setText(calcTaxDed());
						
						SharedPreferences.Editor SPObj_set_edit = SPObj_set.edit();
						// The chosen type becomes the default for the next new trip, which is read
						// back in onCreateView.
						SPObj_set_edit.putString(getString(R.string.SPCLastTripType), sel_type);
						SPObj_set_edit.apply();
					}				
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
        	
        });
	}
	
	/**
	 * Pushes type_pos into the spinner and puts the matching rate into the rate field, using
	 * Float.toString, so 0.5 shows as "0.5".
	 */
	private void typeSpinnerSetSel() {
		if (type_pos >= 0){
			sp_type.setSelection(type_pos);
			ed_ded_rate.setText(rates.get(type_pos).toString());
		}	
	}
	
	/**
	 * Uses the first matching position. An unknown or null type selects position 0.
	 */
	private void setTypePosFromType(String oldtype){
		if (types.contains(oldtype)){
			for (int i = 0; i < types.size(); i++) {
				if (types.get(i).equals(oldtype)){  
					type_pos = i;
					break;
				}
			}
		} else {
			type_pos = 0;
		}
	}
	
	/**
	 * Returns true only when Play services are available. Otherwise it shows the library's fix
	 * dialog with request code 23 or, for an error the user cannot resolve, a toast.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
	    int result = googleAPI.isGooglePlayServicesAvailable(mainActivity);
	    if (result != ConnectionResult.SUCCESS) {
	        if(googleAPI.isUserResolvableError(result)) {
	            googleAPI.getErrorDialog(mainActivity, result,
	                    23).show();
	        } else {
	        	Toast.makeText(mainActivity, getString(R.string.play_services_not_found), Toast.LENGTH_LONG).show();
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Fire an intent to start the speech recognition activity.
	 */
	private void startVoiceRecognitionActivity(int from) {
		// The caller's number becomes the request code that onActivityResult uses to choose the
		// field. With no speech recognizer, startActivityForResult throws, and the toast is shown
		// instead.
		try {
			Intent intent = new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
					getString(R.string.spk_msg));
			startActivityForResult(intent, from);
		} catch (Exception e) {
			Toast.makeText(mainActivity, getString(R.string.speech_err),
					Toast.LENGTH_LONG).show();
		}		
	}
	
	/**
	 * Accepts any text that Double.parseDouble accepts, which includes forms such as "1e3", "NaN"
	 * and surrounding spaces. It rejects "" and null, as well as "12,5"; this is why callers
	 * change commas to points first.
	 */
	private boolean isNumber(String str){
		boolean isNumber = false;
		try {
		    Double.parseDouble(str);
		    isNumber = true;
		} catch (Exception e) {
		    //Not a number
		}
		return isNumber;
	}
	
	/**
	 * Hides the keyboard using the window token of the departure reading field. Any exception is
	 * printed and otherwise ignored.
	 */
	public void getRidOfKeyboard(){
		try {
			InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(temp_dep_odo.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A date and time dialog for either the departure or the arrival, selected by its "type"
	 * argument.
	 */
	public static class DatePickerFragment extends DialogFragment{

		String type = "";

		/** A DatePickerFragment whose type comes in its arguments, so the framework can make it again after a turn. */
		static DatePickerFragment newInstance(String type) {
			DatePickerFragment f = new DatePickerFragment();
			Bundle args = new Bundle();
			args.putString("type", type);
			f.setArguments(args);
			return f;
		}
	
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			type = getArguments().getString("type");
			// The dialog reads and sets the AddTrip on screen. After the device turns, that is a
			// new one, not the one that opened the dialog, and this dialog is made again with it.
			final AddTrip at = (AddTrip) getFragmentManager().findFragmentById(R.id.main_frame);
			final Activity mainActivity = getActivity();
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
	    	
	    	LayoutInflater inflater = LayoutInflater.from(mainActivity);
	    	View v = inflater.inflate(R.layout.custom_date_time_picker, null);
	    	builder.setView(v);
	    	final DatePicker dp = (DatePicker) v.findViewById(R.id.datePicker1);
			final TimePicker tp = (TimePicker) v.findViewById(R.id.timePicker1);
			
			//Prefill the pickers only once a date has been set
			if (type.equals("dep")){
				if (at.myDepYear>1970){
					dp.updateDate(at.myDepYear,at.myDepMonthInt,at.myDepDate);
					tp.setCurrentHour(at.myDepHour);
					tp.setCurrentMinute(at.myDepMin);
				}
			} else {
				if (at.myArrYear>1970){
					dp.updateDate(at.myArrYear,at.myArrMonthInt,at.myArrDate);
					tp.setCurrentHour(at.myArrHour);
					tp.setCurrentMinute(at.myArrMin);
				}
			}
			
			// OK copies the picked date and time into the AddTrip fields and calls the matching
			// update method, which rebuilds the calendar, the text and the travel time.
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
		    		
					if (type.equals("dep")) {

						at.myDepYear = dp.getYear();
						at.myDepMonthInt = dp.getMonth();
						at.myDepDate = dp.getDayOfMonth();
						at.myDepHour = tp.getCurrentHour();
				        at.myDepMin = tp.getCurrentMinute();
				        
				        // A year below 100 has 2000 added.
				        if (at.myDepYear<100){
				        	at.myDepYear = at.myDepYear+2000;
				        }
				        
				        at.updateDepDateDisp();
					} else {

						at.myArrYear = dp.getYear();
				        at.myArrMonthInt = dp.getMonth();
				     	at.myArrDate = dp.getDayOfMonth();
				        at.myArrHour = tp.getCurrentHour();
				        at.myArrMin = tp.getCurrentMinute();
				        
				        if (at.myArrYear<100){
				        	at.myArrYear = at.myArrYear+2000;
				        }
				    
				        at.updateArrDateDisp();
					}										
					dismiss();					
				}
			});
			
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	dismiss();
		        }
			});
			return builder.create();
	    }
		
	}
	
	/**
	 * The note editor. It starts from the text passed in its arguments and writes back to the
	 * notes field of the AddTrip shown in main_frame.
	 */
	public static class NoteDialogFragment extends DialogFragment{
		
		EditText ed_notes;
		ImageView ivMicNote;
		String fromMainScreen = "";

		/** A NoteDialogFragment whose fromMainScreen comes in its arguments, so the framework can make it again after a turn. */
		static NoteDialogFragment newInstance(String fromMainScreen) {
			NoteDialogFragment f = new NoteDialogFragment();
			Bundle args = new Bundle();
			args.putString("fromMainScreen", fromMainScreen);
			f.setArguments(args);
			return f;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			fromMainScreen = getArguments().getString("fromMainScreen");
			final Activity mainActivity = getActivity();
	    	
	    	LayoutInflater li = LayoutInflater.from(mainActivity);
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
	    	builder.setTitle(getString(R.string.purpose_tv));
	        View v = li.inflate(R.layout.note_layout, null);
	        ed_notes = (EditText) v.findViewById(R.id.EditTextNotes);
	        ivMicNote = (ImageView) v.findViewById(R.id.imageViewMicNotes);
	        ed_notes.setText(fromMainScreen);
	        builder.setView(v);
			
	        ed_notes.addTextChangedListener(new TextWatcher(){

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Walks backwards so that removing a newline does not shift characters not yet
					// visited. Each newline removed shows a toast.
					for (int i = s.length(); i > 0 ; i--) {
						 if(s.subSequence(i-1, i).toString().equals("\n")){
							 s.replace(i-1, i, "");
							 Toast.makeText(mainActivity, getString(R.string.comma_enter_err), Toast.LENGTH_SHORT).show();
						 }
					}
					
					// Commas are removed and the cursor moves to the end. The setText call fires
					// this watcher again, but that pass finds nothing to change.
					String result = s.toString().replace(",","");
					if (!s.toString().equals(result)){
						ed_notes.setText(result);
						ed_notes.setSelection(result.length());
						Toast.makeText(mainActivity, getString(R.string.comma_enter_err), Toast.LENGTH_SHORT).show();
					}
				}
	        	
	        });
	        
	     // set dialog message
	        builder
	            .setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int id) {
	                	// The AddTrip on screen, as in DatePickerFragment.
	                	AddTrip at = (AddTrip) getFragmentManager().findFragmentById(R.id.main_frame);
	                	at.temp_notes.setText(ed_notes.getText().toString());
	                	
	                	// Hides the keyboard after the note is written back.
	                	at.getRidOfKeyboard();
	                	
	                	dialog.dismiss();
	                }
	            })
	          .setNegativeButton(getString(R.string.cancel),
	              new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int id) {
	                	dialog.dismiss();
	                }
	              });
	        
	        // The request goes out from this dialog fragment, so its result comes back to this
	        // fragment's onActivityResult rather than to AddTrip's case 4.
	        ivMicNote.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(
								RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
								RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
								getString(R.string.spk_msg));
						startActivityForResult(intent, 4);
					} catch (Exception e) {
						Toast.makeText(mainActivity, getString(R.string.speech_err),
								Toast.LENGTH_LONG).show();
					}
				}
			});
	    	return builder.create();
	    }
		
		/**
		 * Asks for the keyboard to show as the note dialog opens.
		 */
		@Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	    	///Show the keyboard for this dialogue
	        getDialog().getWindow().setSoftInputMode(
	                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    	super.onActivityCreated(savedInstanceState);
	    }
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// Check which request we're responding to

			// Make sure the request was successful
			if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				String match = matches.get(0);

				switch (requestCode) {
					case 4:
						// The spoken text replaces the whole note and then passes through the
						// watcher above.
						ed_notes.setText(match);
						break;
				}
			}
		  }
	}
	
	/**
	 * Inner class, so it inflates through the fragment's mainActivity. Row i shows vehicle id i
	 * with picture i. A null picture leaves the layout's own image. A new row view is inflated on
	 * every call, and convertView is not reused.
	 */
	public class MyAdapter extends ArrayAdapter<String>{
		 
		ArrayList<String> vehid =  new ArrayList<String>();
		ArrayList<Bitmap> pic_bmp = new ArrayList<Bitmap>();
		
		public MyAdapter(Context ctx, int txtViewResourceId, ArrayList<String> vehid, ArrayList<Bitmap> pic_bmp1) { 
        super(ctx, txtViewResourceId, vehid); 
        this.vehid=vehid;
        pic_bmp = pic_bmp1;
		}
		
		@Override
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			return getCustomDropdownView(position, cnvtView, prnt);
		}

		@Override
		public View getView(int pos, View cnvtView, ViewGroup prnt) {
		return getCustomView(pos, cnvtView, prnt);
		}
		
		/**
		 * Builds the closed spinner's row from custom_active_veh_spinner. The vehicle spinner's
		 * listener reads the id back from this row's text view.
		 */
		public View getCustomView(int position, View convertView, ViewGroup parent) {
		View mySpinner = mainActivity.getLayoutInflater().inflate(R.layout.custom_active_veh_spinner, parent, false);
		TextView main_text = (TextView) mySpinner.findViewById(R.id.textViewActiveVeh);
		main_text.setText(vehid.get(position));
		ImageView pic = (ImageView) mySpinner.findViewById(R.id.imageViewPic);
		if (pic_bmp.get(position) != null){
			Bitmap temp = pic_bmp.get(position);
			if (temp != null){
				pic.setImageBitmap(temp);
				pic.setScaleType(ScaleType.CENTER_INSIDE);
				pic.setAdjustViewBounds(true);
			}
		} 
		return mySpinner;
		}
		
		/**
		 * The same as getCustomView, but it uses the drop-down layout.
		 */
		public View getCustomDropdownView(int position, View convertView, ViewGroup parent) {
		View mySpinner = mainActivity.getLayoutInflater().inflate(R.layout.custom_active_veh_spinner_dropdown, parent, false);
		TextView main_text = (TextView) mySpinner.findViewById(R.id.textViewActiveVeh);
		main_text.setText(vehid.get(position));
		ImageView pic = (ImageView) mySpinner.findViewById(R.id.imageViewPic);
		if (pic_bmp.get(position) != null){
			Bitmap temp = pic_bmp.get(position);
			if (temp != null){
				pic.setImageBitmap(temp);
				pic.setScaleType(ScaleType.CENTER_INSIDE);
				pic.setAdjustViewBounds(true);
			}
		} 
		return mySpinner;
		}		
		
	}

	/**
	 * In new-trip mode with a blank departure place, fills it from the current position through
	 * popAddress as soon as the client connects.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		if (gto==0){
			String dep_loc = temp_dep_loc.getText().toString();
			if (dep_loc.isEmpty()){
				popAddress("dep");
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	/**
	 * Starts the library's resolution with request code 1001 when one exists; otherwise it shows
	 * the error dialog. mResolvingError blocks repeats until the dialog is dismissed, and a failed
	 * resolution intent simply connects again.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (mResolvingError) {
	        // Already attempting to resolve an error.
	        return;
	    } else if (result.hasResolution()) {
	        try {
	            mResolvingError = true;
	            result.startResolutionForResult(mainActivity, 1001);
	        } catch (IntentSender.SendIntentException e) {
	            // There was an error with the resolution intent. Try again.
	            mGoogleApiClient.connect();
	        }
	    } else {
	        showErrorDialog(result.getErrorCode());
	        mResolvingError = true;
	    }
	}
	
	/**
	 * Passes the error code to ErrorDialogFragment under "dialog_error" and shows it with the tag
	 * "errordialog".
	 */
	private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt("dialog_error", errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "errordialog");
    }

    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public static void onDialogDismissed() {
        mResolvingError = false;
    }
	
	/* A fragment to display an error dialog */
	public static class ErrorDialogFragment extends DialogFragment {
	    /**
	     * The framework needs a public no-argument constructor to recreate a fragment, so the
	     * error code travels in the arguments.
	     */
	    public ErrorDialogFragment() { }

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Get the error code and retrieve the appropriate dialog
	        int errorCode = this.getArguments().getInt("dialog_error");
	        return GoogleApiAvailability.getInstance().getErrorDialog(
	                this.getActivity(), errorCode, 1001);
	    }

	    @Override
	    public void onDismiss(DialogInterface dialog) {
	        AddTrip.onDialogDismissed();
	    }
	}

	/**
	 * df2 formats readings and distances, and dfCost formats money.
	 */
	DecimalFormat df2;
	DecimalFormat dfCost;
	
	AutoCompleteTextView temp_dep_loc;
	AutoCompleteTextView temp_arr_loc;
	EditText temp_dep_odo;
	EditText temp_arr_odo;
	EditText edDepDate;
	EditText edArrDate;
	EditText ed_ded_rate;
	EditText edParking;
	EditText temp_notes;
	EditText edToll;
	TextView tv_time_traveled_val;
	TextView tv_dist_traveled_val;
    TextView tv_dist_traveled_unit;
	TextView tv_ded_amt_val;
	TextView tv_ded_amt_val_unt;
	
	ImageView ivMicDepOdo; 
	ImageView ivMicDepLoc; 
	ImageView ivMicArrOdo; 
	ImageView ivMicArrLoc;
	
	/**
	 * org_aRec is the record loaded in modes 1 to 4, and updateTrip receives it as the old values.
	 * old_type is its type, used to set the initial spinner position.
	 */
	Record org_aRec; String old_type;
	ArrayList<String> types;
	ArrayList<Float> rates;
	/**
	 * Index into both types and rates. It is set by setTypePosFromType and by the spinner, and
	 * saveTrip reads the type at this index.
	 */
	int type_pos;
	
	/**
	 * Notification id, also used by the cancel calls.
	 */
	private final int tripNoti = 0;
	/**
	 * The mode: 0 new trip, 1 edit, 2 delete. Mode 3 is a new trip with the record's places
	 * swapped, and mode 4 is a new trip with the record's places unchanged. saveTrip moves it to 1
	 * after an insert.
	 */
	private int gto = 0;
	ArrayList<String> vehid;
	ArrayList<Bitmap> pic_bmp;
	public NotificationManager mNotificationManager;
	public NotificationCompat.Builder nb;
	/**
	 * Row shown on the screen. Modes 1 to 4 take it from the loaded record, a new trip sets it to
	 * -10, and saveTrip sets it to the inserted id.
	 */
	int rowid;
}
