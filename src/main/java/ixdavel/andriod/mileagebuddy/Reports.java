/*
 * Shows trip totals for one vehicle, or for all vehicles, over a chosen date range: trip count,
 * distance, driving time, deductions, parking and toll costs, and the top value by trip type.
 * onCreate reads the unit settings and the range labels. onCreateView builds a vehicle spinner and
 * a date-range spinner, and each selection runs getValFromDB and then populateReport. getValFromDB
 * calls setDateRange to fix fromDate, toDate and the shown date strings, then fills the total
 * fields from DatabaseInterface; populateReport copies those fields into the text views. A custom
 * range goes through CustomDatesDialog and DatePickerFragment, which write the picked bounds and
 * labels back into their target Reports before the dialog's OK button queries again.
 */
package ixdavel.andriod.mileagebuddy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Report values live in fields so that getValFromDB can compute them and populateReport can show
 * them later, from spinner listeners or from the custom dates dialog.
 */
public class Reports extends Fragment{
	/**
	 * All but the last two views are found in onCreateView; tv_from_date_disp and tv_to_date_disp
	 * belong to the custom dates dialog and are assigned by CustomDatesDialog.
	 */
	TextView tvTotalTripsVal, tvTripDistVal, tvTripTimeVal, tvTaxDedVal, tvTaxMileageDedVal, tvTaxParkingVal, tvTaxTollVal, tvTripByType, tvTripByTypeVal, tvTaxDedByType, tvTaxDedByTypeVal, tv_from_date, tv_to_date, tv_from_date_disp, tv_to_date_disp;
	Spinner sp_date_range;
	ImageView ib1, ib2;
	private Activity mainActivity;
	private DecimalFormat df2, dfCost;
	private DecimalFormatSymbols dfs;
	private DatabaseInterface dbInter;
	private String curr_unt;
	private String dist_unt;
	private String vehId;
	/**
	 * Parallel lists for the vehicle spinner, where index i in both refers to the same entry and
	 * index 0 is the all-vehicles entry with a placeholder picture.
	 */
	ArrayList<String> vehid;
	ArrayList<Bitmap> pic_bmp;
	String sp_item;
	/**
	 * Position of the last non-custom date range, which the custom dialog's Cancel button selects
	 * again.
	 */
	int previous_selected_item = 0;
	/**
	 * Epoch milliseconds written by DatePickerFragment and read by setDateRange for the custom
	 * range; both stay 0 until a date is picked.
	 */
	private long customFromDatePicker = 0;
	private long customToDatePicker = 0;
	/**
	 * Results of the last getValFromDB call, kept until populateReport shows them.
	 */
	int totalTrips = 0;
	float tripDist = 0;
	long tripTime = 0;
	float taxDed = 0;
	float milDed = 0;
	float parkingCost = 0;
	float tollCost = 0;
	/**
	 * By-type labels are cut to five characters in getValFromDB.
	 */
	String tripDistByType = "";
	float tripDistByTypeVal = 0;
	String tripTaxDedByType = "";
	float tripTaxDedByTypeVal = 0;
	/**
	 * Labels from the graph_date_range array, compared with the spinner's shown text to pick a
	 * range.
	 */
	private String this_year, this_month, last_month, all_time, custom;
	/**
	 * Bounds passed to every query; both are 0 for the all-time range.
	 */
	private long fromDate = 0;
	private long toDate = 0;
	String stringFromDate, stringToDate;
	
	/*Dummy Constructor*/
	public Reports(){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for listeners, the adapter and the nested dialogs, which run after onCreate.
		mainActivity = getActivity();
		
		dbInter = new DatabaseInterface(mainActivity);

		vehid = new ArrayList<String>();
		pic_bmp = new ArrayList<Bitmap>();

		//Get distance and currency units from settings
		SharedPreferences SPObj_set = mainActivity.getSharedPreferences(getString(R.string.SPSettings), 0);
		// Only the kilometers setting gives the kms unit; any other stored value, or none, gives
		// mi.
		String dist = SPObj_set.getString(getString(R.string.SPCDist), getString(R.string.miles));
		this.curr_unt = SPObj_set.getString(getString(R.string.SPCCurr), getString(R.string.usd));

		if(dist.equals(getString(R.string.kilometers))){
			this.dist_unt = getString(R.string.kms);
		}else{
			this.dist_unt = getString(R.string.mi);
		}
		//Number formats
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
		// The separator is fixed to '.' whatever the device locale. df2 drops trailing zeros (3.0
		// gives "3", 3.456 gives "3.46"), while dfCost always shows two decimals (3 gives "3.00").
		dfs.setDecimalSeparator('.');
		this.df2 = new DecimalFormat("0.##", dfs);
		this.dfCost = new DecimalFormat("0.00", dfs);
		// The array needs at least five entries in this order; the date spinner is built from the
		// same array, so its text matches these fields.
		String[] range_choice = getResources().getStringArray(R.array.graph_date_range);
		this_year = range_choice[0];
		this_month = range_choice[1];
		last_month = range_choice[2];
		all_time = range_choice[3];
		custom = range_choice[4];
		// The first report covers all time.
		this.sp_item = all_time;
		MainActivity.pos = 4;
		
		//Invalidate options menu
		mainActivity.invalidateOptionsMenu();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		View vu = inflater.inflate(R.layout.reports, container, false);
        // vehId starts as a label: the all-vehicles text when the registration flag is set,
        // otherwise the no-active-vehicle message, which is also what the label shows when the
        // spinner is hidden.
        SharedPreferences SPObj_veh = mainActivity.getSharedPreferences(getString(R.string.SPVehId), 0);
        boolean act = SPObj_veh.getBoolean(getString(R.string.SPCRegIsSet), false);
        if(act){
            vehId = getString(R.string.all_vehicles);
		}else{
            vehId = getString(R.string.NoActVehMsg);
		}
        Spinner sp_act_veh = (Spinner)vu.findViewById(R.id.spinnerActiveVeh);
        TextView tvAct = (TextView)vu.findViewById(R.id.textViewActVeh);
        ImageView actPic = (ImageView)vu.findViewById(R.id.imageViewPic);
        // Cleared before refilling because onCreateView can run again on the same fragment, which
        // would otherwise duplicate entries.
        vehid.clear();
        pic_bmp.clear();
        vehid.add(0, getString(R.string.all_vehicles));
        pic_bmp.add(0, BitmapFactory.decodeResource(mainActivity.getResources(),R.drawable.no_image_sq));
        // Copies MainActivity's lists shifted by one, so vehicles A and B give [all vehicles, A,
        // B]. Both static lists must be at least as long as MainActivity.vehid.
        for(int i = 1; i <= MainActivity.vehid.size(); i++){
            vehid.add(i, MainActivity.vehid.get(i-1));
            pic_bmp.add(i, MainActivity.pic_bmp.get(i-1));
        }
        // With only the all-vehicles entry, the spinner is hidden and the label and placeholder
        // picture are shown instead; the picture is skipped when there is no active vehicle.
        if(vehid.size() <= 1){
            tvAct.setText(vehId);
			if(!vehId.equals(getString(R.string.NoActVehMsg))){
				if(pic_bmp.size() > 0 && pic_bmp.get(0) != null){
					Bitmap temp = pic_bmp.get(0);
					if(temp != null){
						actPic.setImageBitmap(temp);
						actPic.setScaleType(ScaleType.CENTER_INSIDE);
						actPic.setAdjustViewBounds(true);
					}
				}
			}
            sp_act_veh.setVisibility(View.GONE);
        }else{
            MyAdapter sp_adapter = new MyAdapter(mainActivity, R.layout.custom_active_veh_spinner, vehid, pic_bmp);
            sp_act_veh.setAdapter(sp_adapter);
        }
        //Drop-down listener for active vehicle spinner
        sp_act_veh.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the chosen name from the shown row: child 0 is the row layout and its
				// child 1 the name TextView, so the row layout's child order must stay this way.
				// Choosing the all-vehicles row sends that label as vehId.
				RelativeLayout rlLay = (RelativeLayout) parent.getChildAt(0);
				if(rlLay != null){
					TextView tv_sp_item = (TextView) rlLay.getChildAt(1);
					if(tv_sp_item != null && !tv_sp_item.equals("")){
						vehId = tv_sp_item.getText().toString();
						// Queries again with the current date range and the new vehicle.
						getValFromDB(sp_item);
						populateReport();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        	
        });
		sp_date_range = (Spinner)vu.findViewById(R.id.spinnerDateRange);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				mainActivity, R.array.graph_date_range, R.layout.custom_spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_date_range.setAdapter(adapter);
		sp_date_range.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Child 0 is the shown item view, whose text is compared with the range labels.
				TextView tv_sp_item = (TextView) parent.getChildAt(0);
				if(tv_sp_item != null && !tv_sp_item.equals("")){
					sp_item = tv_sp_item.getText().toString();

					//Pop up alert to select FROM and TO date if 'Custom' is selected
					if(!sp_item.equals(custom)){
						getValFromDB(sp_item);
						populateReport();
						previous_selected_item = position;
					}else if (getFragmentManager().findFragmentByTag("cd") == null) {
						// After a turn of the device the spinner selects custom again while the
						// custom dialog it opened is shown again, so a second one is not opened.
						DialogFragment customDatesAlert = new CustomDatesDialog();
						customDatesAlert.setTargetFragment(Reports.this, 0);
						customDatesAlert.show(getFragmentManager().beginTransaction(), "cd");
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		// Without an active vehicle nothing is queried, and populateReport below shows the zero
		// defaults and null date strings.
		if(act){
			getValFromDB(sp_item);
		}
		tv_from_date = (TextView) vu.findViewById(R.id.textViewDateFrom);
		tv_to_date = (TextView) vu.findViewById(R.id.textViewDateTo);
		tvTotalTripsVal = (TextView) vu.findViewById(R.id.textViewTotalTripsVal);
		tvTripDistVal = (TextView) vu.findViewById(R.id.textViewTotalTripDistVal);
		tvTripTimeVal = (TextView) vu.findViewById(R.id.textViewTotalTripTimeVal);
		tvTaxDedVal = (TextView) vu.findViewById(R.id.textViewTotalTaxDedVal);
		tvTaxMileageDedVal = (TextView) vu.findViewById(R.id.textViewTotalMileageDedVal);
		tvTaxParkingVal = (TextView) vu.findViewById(R.id.textViewTotalParkingCostVal);
		tvTaxTollVal = (TextView) vu.findViewById(R.id.textViewTotalTollCostVal);
		tvTripByType = (TextView) vu.findViewById(R.id.textViewTripDistByType);
		tvTripByTypeVal = (TextView) vu.findViewById(R.id.textViewTripDistByTypeVal);
		tvTaxDedByType = (TextView) vu.findViewById(R.id.textViewTripTaxDedByType);
		tvTaxDedByTypeVal = (TextView) vu.findViewById(R.id.textViewTripTaxDedByTypeVal);
		// Must come after the findViewById calls above, because populateReport writes to all these
		// views.
		populateReport();
		ib1 = (ImageView) vu.findViewById(R.id.imageButtonTripDistByType);
		ib1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// The distance button sends graph number 1 and the tax button sends 2, each with
				// the vehicle currently shown.
				Intent i = new Intent(mainActivity, Graph.class);
				i.putExtra(getString(R.string.BundleGraphName), 1);
				i.putExtra(getString(R.string.BundleVehIDForGraph), vehId);
				mainActivity.startActivity(i);
			}
		});
		ib2 = (ImageView) vu.findViewById(R.id.imageButtonTripTaxDedByType);
		ib2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent i = new Intent(mainActivity, Graph.class);
				i.putExtra(getString(R.string.BundleGraphName), 2);
				i.putExtra(getString(R.string.BundleVehIDForGraph), vehId);
				mainActivity.startActivity(i);
			}
		});
		return vu;
	}

	@Override
	public void onStart() {
		super.onStart();
		//Track screen view
		((MileageBuddyApplication) mainActivity.getApplication()).sendScreenName(getString(R.string.ETScDashboard));
	}

	/**
	 * setDateRange runs first because every query uses the fromDate and toDate it sets. getTotal
	 * returns a float, so the trip count is truncated to int.
	 */
	private void getValFromDB(String sp_item){
		setDateRange(sp_item);
		totalTrips = (int) dbInter.getTotal("TotalTrips", vehId, fromDate, toDate);
		tripDist = dbInter.getTotal("TripDist", vehId, fromDate, toDate);
		tripTime = dbInter.getTotalTripTime(vehId, fromDate, toDate);
		taxDed = dbInter.getTotal("TaxDed", vehId, fromDate, toDate);
		milDed = dbInter.getTotal("MilDed", vehId, fromDate, toDate);
		parkingCost = dbInter.getTotal("ParkingCost", vehId, fromDate, toDate);
		tollCost = dbInter.getTotal("TollCost", vehId, fromDate, toDate);
		String[] typeDist = dbInter.getTripDistByType(vehId, fromDate, toDate);
		// Each by-type array holds the type label at 0 and the value as text at 1. A null or empty
		// value clears the label and zeroes the number. Long labels are cut, so "Business" becomes
		// "Busin". Non-numeric text makes Float.valueOf throw NumberFormatException.
		if(typeDist[1] != null && !typeDist[1].equals("")){
			this.tripDistByType = typeDist[0];
			if(this.tripDistByType.length() > 5){
				this.tripDistByType = this.tripDistByType.substring(0, 5);
			}
			this.tripDistByTypeVal = Float.valueOf(typeDist[1]);
		}else{
			this.tripDistByType = "";
			this.tripDistByTypeVal = 0;
		}
		String typeTaxDed[] = dbInter.getTripTaxDedByType(vehId, fromDate, toDate);
		if(typeTaxDed[1] != null && !typeTaxDed[1].equals("")){
			this.tripTaxDedByType = typeTaxDed[0];
			if(this.tripTaxDedByType.length() > 5){
				this.tripTaxDedByType = this.tripTaxDedByType.substring(0, 5);
			}
			this.tripTaxDedByTypeVal = Float.valueOf(typeTaxDed[1]);
		}else{
			this.tripTaxDedByType = "";
			this.tripTaxDedByTypeVal = 0;
		}
	}

	private void populateReport(){
		tv_from_date.setText(stringFromDate);
		tv_to_date.setText(stringToDate);
		tvTotalTripsVal.setText(String.valueOf(totalTrips) + " ");
		tvTripDistVal.setText(df2.format(tripDist) + " " + this.dist_unt);
		tvTripTimeVal.setText(convertMillisecondsToHHMi(tripTime));
		tvTaxDedVal.setText(dfCost.format(taxDed));
		tvTaxMileageDedVal.setText(dfCost.format(milDed));
		tvTaxParkingVal.setText(dfCost.format(parkingCost));
		tvTaxTollVal.setText(dfCost.format(tollCost));
		// The closing parenthesis after the type label is added here.
		tvTripByType.setText(mainActivity.getString(R.string.trip_by_type) + this.tripDistByType + ")");
		tvTripByTypeVal.setText(df2.format(this.tripDistByTypeVal) + " " + this.dist_unt);
		tvTaxDedByType.setText(mainActivity.getString(R.string.tax_ded_by_type) + this.tripTaxDedByType + ")");
		// The tax-by-type value uses df2 and the currency unit, not dfCost.
		tvTaxDedByTypeVal.setText(df2.format(this.tripTaxDedByTypeVal) + " " + this.curr_unt);
	}

	/**
	 * Seconds are truncated and hours are not capped at 24. For 5,430,000 ms: 5430 s, minutes
	 * (5430/60)%60 = 30, hours 5430/3600 = 1, giving "1", hour_abb, " 30", min_abb. "%2s"
	 * left-pads one-digit minutes, so 5 becomes " 5" and then "05".
	 */
	public String convertMillisecondsToHHMi(long milliseconds) {
        long seconds = milliseconds / 1000;
        long minute = (seconds / 60) % 60;
        long hour = seconds / 3600;
        return String.valueOf(hour) + getString(R.string.hour_abb) + " " + String.format("%2s", String.valueOf(minute)).replace(' ', '0') + getString(R.string.min_abb);
	}

	/* Sets the date range for the report based on Spinner choice*/
	private void setDateRange(String sp_item){
		// Calculating the date range for filter
		Calendar calFrom = Calendar.getInstance(java.util.Locale.FRANCE);
		Calendar calTo = Calendar.getInstance(java.util.Locale.FRANCE);
		// The range labels come from the vehicle's earliest and latest trip dates, formatted
		// day-month-year with the short month name in the device locale.
		if (sp_item.equals(this.all_time))
		{
			//Set defaults (No need to filter at query time)
			this.fromDate = 0;
			this.toDate = 0;

			//Get min and max trip date
			long minDate = dbInter.getminDate(vehId);
			long maxDate = dbInter.getmaxDate(vehId);

			calFrom.setTimeInMillis(minDate);
			calTo.setTimeInMillis(maxDate);
			stringFromDate = calFrom.get(Calendar.DATE) + "-"
					+ calFrom.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + calFrom.get(Calendar.YEAR);
			stringToDate = calTo.get(Calendar.DATE) + "-"
					+ calTo.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + calTo.get(Calendar.YEAR);
		}else if (sp_item.equals(this.this_month))
		{
			//For This Month
			calFrom.set(Calendar.DAY_OF_MONTH, 1);
			calFrom.set(Calendar.HOUR_OF_DAY, 0);
			calFrom.set(Calendar.MINUTE, 0);
			calFrom.set(Calendar.SECOND, 0);
			this.fromDate = calFrom.getTimeInMillis();
			this.toDate = calTo.getTimeInMillis();
			stringFromDate = calFrom.get(Calendar.DATE) + "-"
					+ calFrom.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + calFrom.get(Calendar.YEAR);
			stringToDate = calTo.get(Calendar.DATE) + "-"
					+ calTo.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + calTo.get(Calendar.YEAR);
		}else if (sp_item.equals(this.last_month))
		{
			//For Last Month
			calFrom.set(Calendar.DAY_OF_MONTH, 1);
			calFrom.add(Calendar.MONTH, -1);
			calFrom.set(Calendar.HOUR_OF_DAY, 0);
			calFrom.set(Calendar.MINUTE, 0);
			calFrom.set(Calendar.SECOND, 0);
			calTo.set(Calendar.DAY_OF_MONTH, 1);
			calTo.add(Calendar.DAY_OF_MONTH, -1);
			calTo.set(Calendar.HOUR_OF_DAY, 23);
			calTo.set(Calendar.MINUTE, 59);
			calTo.set(Calendar.SECOND, 59);
			this.fromDate = calFrom.getTimeInMillis();
			this.toDate = calTo.getTimeInMillis();
			stringFromDate = calFrom.get(Calendar.DATE) + "-"
					+ calFrom.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + calFrom.get(Calendar.YEAR);
			stringToDate = calTo.get(Calendar.DATE) + "-"
					+ calTo.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + calTo.get(Calendar.YEAR);
		}else if (sp_item.equals(this.this_year))
		{
			//For This Year
			calFrom.set(Calendar.DAY_OF_YEAR, 1);
			calFrom.set(Calendar.HOUR_OF_DAY, 0);
			calFrom.set(Calendar.MINUTE, 0);
			calFrom.set(Calendar.SECOND, 0);
			this.fromDate = calFrom.getTimeInMillis();
			this.toDate = calTo.getTimeInMillis();
			stringFromDate = calFrom.get(Calendar.DATE) + "-"
					+ calFrom.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + calFrom.get(Calendar.YEAR);
			stringToDate = calTo.get(Calendar.DATE) + "-"
					+ calTo.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + calTo.get(Calendar.YEAR);
		}else if (sp_item.equals(this.custom))
		{
			//For custom dates
			calFrom.setTimeInMillis(customFromDatePicker);
			calTo.setTimeInMillis(customToDatePicker);
			this.fromDate = calFrom.getTimeInMillis();
			this.toDate = calTo.getTimeInMillis();
			stringFromDate = calFrom.get(Calendar.DATE) + "-"
					+ calFrom.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + calFrom.get(Calendar.YEAR);
			stringToDate = calTo.get(Calendar.DATE) + "-"
					+ calTo.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + calTo.get(Calendar.YEAR);
		}
	}

	//Custom class to pop up Calendar
	@SuppressLint("ValidFragment")
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		/**
		 * Created once per fragment at the current time and reused for each pick.
		 */
		Calendar c = Calendar.getInstance();
		String type;
		int dt, mth, yr;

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
			// A type other than "from" is treated as "to" in onDateSet. The picker always opens on
			// the date c was created with.
			type = getArguments().getString("type");
			dt = c.get(Calendar.DAY_OF_MONTH);
			mth = c.get(Calendar.MONTH);
			yr = c.get(Calendar.YEAR);		
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, yr, mth, dt);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Reports reports = (Reports) getTargetFragment();
			String dispDate;
			// A year below 100 has 2000 added to it.
			if(year < 100){
				yr = year + 2000;
			}else{
				yr = year;
			}
			mth = monthOfYear;
			dt = dayOfMonth;
			// set(year, month, day) keeps the earlier time of day; the branches then overwrite
			// hours, minutes and seconds.
			c.set(yr, mth, dt);
			dispDate = String.valueOf(dt) + "-" + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())  + "-" + String.valueOf(yr);
			// The from bound goes to the start of the day and the to bound to its end, so both
			// chosen days are fully included. This writes straight into the target Reports, so the
			// caller must have set a Reports as the target fragment.
			if(type.equals("from")){
				reports.tv_from_date_disp.setText(dispDate);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				reports.customFromDatePicker = c.getTimeInMillis();
			}else{
				reports.tv_to_date_disp.setText(dispDate);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
				reports.customToDatePicker = c.getTimeInMillis();
			}

		}
	}

	@SuppressLint("InflateParams")
	public static class CustomDatesDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle b) {
			final Reports reports = (Reports) getTargetFragment();
			View v = LayoutInflater.from(getActivity())
					.inflate(R.layout.graph_custom_dates, null);
			reports.tv_from_date_disp = (TextView) v.findViewById(R.id.textViewFromDateDisp);
			reports.tv_to_date_disp = (TextView) v.findViewById(R.id.textViewToDateDisp);
			ImageView iv_from_cal = (ImageView) v.findViewById(R.id.imageViewCalFrom);
			ImageView iv_to_cal = (ImageView) v.findViewById(R.id.imageViewCalTo);
			// Both the calendar icon and the date text open the same picker, and each picker gets
			// the same Reports as its target.
			iv_from_cal.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DialogFragment newFragment = DatePickerFragment.newInstance("from");
					newFragment.setTargetFragment(reports, 0);
					newFragment.show(getFragmentManager().beginTransaction(),
							"datePicker");
				}
			});
			reports.tv_from_date_disp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DialogFragment newFragment = DatePickerFragment.newInstance("from");
					newFragment.setTargetFragment(reports, 0);
					newFragment.show(getFragmentManager().beginTransaction(),
							"datePicker");
				}
			});
			iv_to_cal.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DialogFragment newFragment = DatePickerFragment.newInstance("to");
					newFragment.setTargetFragment(reports, 0);
					newFragment.show(getFragmentManager().beginTransaction(),
							"datePicker");
				}
			});
			reports.tv_to_date_disp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DialogFragment newFragment = DatePickerFragment.newInstance("to");
					newFragment.setTargetFragment(reports, 0);
					newFragment.show(getFragmentManager().beginTransaction(),
							"datePicker");
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(reports.custom);
			builder.setView(v);
			// The buttons get null listeners here and real ones in onShow, because the builder's
			// listeners would close the dialog even when the dates are incomplete.
			builder.setPositiveButton(getString(R.string.ok), null);
			builder.setNegativeButton(getString(R.string.cancel), null);
			final AlertDialog ad = builder.create();
			ad.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {

					Button ok = ad.getButton(AlertDialog.BUTTON_POSITIVE);
					ok.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// A date text that still contains "yyyy" counts as not picked, so a
							// toast is shown and the dialog stays open.
							if (reports.tv_from_date_disp.getText().toString().contains("yyyy")
									|| reports.tv_to_date_disp.getText().toString().contains("yyyy")) {
								Toast.makeText(getActivity(),
										getString(R.string.custom_date_err),
										Toast.LENGTH_LONG).show();
							} else {
								// The custom label is passed directly; the date spinner's listener
								// already set sp_item to the same label.
								reports.getValFromDB(reports.custom);
								reports.populateReport();
								ad.dismiss();
							}
						}
					});
					Button cancel = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
					cancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ad.dismiss();
							// Returns the date spinner to the last non-custom range. Because that
							// position differs from the custom one, the spinner's listener runs
							// and queries that range again.
							reports.sp_date_range.setSelection(reports.previous_selected_item);
						}
					});

				}
			});
			return ad;
		}
	}
	/**
	 * An inner class because it uses mainActivity's inflater. It draws each vehicle name with its
	 * picture from the two parallel lists, with a different layout for the closed spinner and for
	 * the drop-down.
	 */
	public class MyAdapter extends ArrayAdapter<String> {

		ArrayList<String> vehid = new ArrayList<String>();
		ArrayList<Bitmap> pic_bmp = new ArrayList<Bitmap>();
		public MyAdapter(Context ctx, int txtViewResourceId, ArrayList<String> vehid, ArrayList<Bitmap> pic_bmp) {
			super(ctx, txtViewResourceId, vehid);
			this.vehid = vehid;
			this.pic_bmp = pic_bmp;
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
		 * A new row is inflated on each call and convertView is ignored. position must be valid in
		 * both lists, and a null bitmap leaves the layout's own image.
		 */
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			// Inflating the layout for the custom Spinner 
			LayoutInflater inflator = mainActivity.getLayoutInflater();
			View mySpinner = inflator.inflate(R.layout.custom_active_veh_spinner, parent, false);
			// Declear and initialize the textView of the base layout
			TextView main_text = (TextView) mySpinner.findViewById(R.id.textViewActiveVeh);
			main_text.setText(vehid.get(position));
			ImageView pic = (ImageView)mySpinner.findViewById(R.id.imageViewPic);
			if(pic_bmp.get(position) != null){
				Bitmap temp = pic_bmp.get(position);
				if(temp != null){
					pic.setImageBitmap(temp);
					pic.setScaleType(ScaleType.CENTER_INSIDE);
					pic.setAdjustViewBounds(true);
				}
			}
			return mySpinner;
		}
		/**
		 * Same as getCustomView but with the drop-down row layout.
		 */
		public View getCustomDropdownView(int position, View convertView, ViewGroup parent) {
			// Inflating the layout for the custom Spinner 
			LayoutInflater inflator = mainActivity.getLayoutInflater();
			View mySpinner = inflator.inflate(R.layout.custom_active_veh_spinner_dropdown, parent, false);
			// Declear and initialize the textView of the base layout
			TextView main_text = (TextView) mySpinner.findViewById(R.id.textViewActiveVeh);
			main_text.setText(vehid.get(position));
			ImageView pic = (ImageView)mySpinner.findViewById(R.id.imageViewPic);
			if(pic_bmp.get(position) != null){
				Bitmap temp = pic_bmp.get(position);
				if(temp != null){
					pic.setImageBitmap(temp);
					pic.setScaleType(ScaleType.CENTER_INSIDE);
					pic.setAdjustViewBounds(true);
				}
			}
			return mySpinner;
		}
	}
}
