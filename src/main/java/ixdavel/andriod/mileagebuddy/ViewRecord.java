/*
 * Shows one trip record passed in as a parcelled record list, formatting its dates, odometer
 * readings, distance, duration and costs in the distance and currency units stored in the settings
 * preferences. onCreate fills every view from the first record and keeps its row id in rowID for
 * the action bar items. Those items call editDeleteRecord, which reloads the record by that id,
 * starts MainActivity with the record list and a target value, and then the screen finishes.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class ViewRecord extends AppCompatActivity {
	/**
	 * Set in onCreate from the displayed record and read by onOptionsItemSelected, so both menu
	 * actions act on the record currently shown.
	 */
	int rowID;
	Activity mainActivity;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = this;
		setContentView(R.layout.view_record);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);

		// The symbols follow the default locale, but the decimal separator is forced to '.', so
		// 12.5 prints as "12.5" even where the locale would write "12,5".
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
		dfs.setDecimalSeparator('.');

		// "0.##" drops trailing zeros and keeps at most two decimals (1234.50 becomes "1234.5"),
		// while "0.00" always shows two (3 becomes "3.00") for money values.
		DecimalFormat df2 = new DecimalFormat("0.##", dfs);
		DecimalFormat df3  = new DecimalFormat("0.###", dfs);
		DecimalFormat dfCost = new DecimalFormat("0.00", dfs);

        String dist_unt;

		Bundle b = mainActivity.getIntent().getExtras();

		SharedPreferences SPObj_set = mainActivity.getSharedPreferences(
				getString(R.string.SPSettings), Context.MODE_PRIVATE);
		// Only the exact kilometers string selects the km unit; any other stored value, including
		// the miles default, falls back to miles.
		String dist = SPObj_set.getString(getString(R.string.SPCDist),
				getString(R.string.miles));
        String curr_unt = SPObj_set.getString(getString(R.string.SPCCurr),
                getString(R.string.usd));
        if(dist.equals(getString(R.string.kilometers))) {
            dist_unt = getString(R.string.kms);
        } else {
            dist_unt = getString(R.string.mi);
        }

		final TextView tv_type_val = (TextView) findViewById(R.id.textViewTypeVal);
		final TextView tv_dep_date = (TextView) findViewById(R.id.textViewDepDateDisp);
		final TextView tv_dep_odo = (TextView) findViewById(R.id.textViewDepOdoVal);
		final TextView tv_dep_loc = (TextView) findViewById(R.id.textViewDepLoc);
        final TextView tv_dep_dist_unt = (TextView) findViewById(R.id.TextViewDepDistUnt);
		final TextView tv_arr_date = (TextView) findViewById(R.id.textViewArrDateDisp);
		final TextView tv_arr_odo = (TextView) findViewById(R.id.textViewArrOdoVal);
		final TextView tv_arr_loc = (TextView) findViewById(R.id.textViewArrLocVal);
        final TextView tv_arr_dist_unt = (TextView) findViewById(R.id.TextViewArrDistUnt);
		final TextView tv_dist = (TextView) findViewById(R.id.textViewDistTraveledVal);
        final TextView tv_dist_unt = (TextView) findViewById(R.id.textViewDistTraveledUnit);
		final TextView tv_time = (TextView) findViewById(R.id.textViewTimeTraveledVal);
		final TextView tv_tax_ded_rate = (TextView) findViewById(R.id.textViewTaxDeductionRateVal);
        final TextView tv_tax_ded_rate_unt = (TextView) findViewById(R.id.textViewTaxDeductionRateUnits);
        final TextView tv_parking = (TextView) findViewById(R.id.textViewParking);
        final TextView tv_parking_val = (TextView) findViewById(R.id.textViewParkingVal);
        final TextView tv_parking_unt = (TextView) findViewById(R.id.textViewParkingUnits);
        final View div_11 = findViewById(R.id.divLine11);
        final TextView tv_toll = (TextView) findViewById(R.id.textViewToll);
        final TextView tv_toll_val = (TextView) findViewById(R.id.textViewTollVal);
        final TextView tv_toll_unt = (TextView) findViewById(R.id.textViewTollUnits);
        final View div_12 = findViewById(R.id.divLine12);
		final TextView tv_tax_ded_amt = (TextView) findViewById(R.id.textViewTaxDeductionAmountVal);
        final TextView tv_tax_ded_amt_unt = (TextView) findViewById(R.id.textViewTaxDeductionAmountUnits);
		final TextView tv_notes_val = (TextView) findViewById(R.id.textNotesVal);
		
		ab.setTitle(getString(R.string.home));

		// The extras are expected to hold the list under BundleRL; only its first record is shown
		// and any others are ignored.
		RecordList aRL = b.getParcelable(getString(R.string.BundleRL));
		Record org_aFuelRec = aRL.get(0);
		rowID = org_aFuelRec.getRowID();

		String trip_type = org_aFuelRec.getType();
		long depDate = org_aFuelRec.getDepDate();
		float depOdo = org_aFuelRec.getDepOdo();
		String depLoc = org_aFuelRec.getDepLoc();
		long arrDate = org_aFuelRec.getArrDate();
		float arrOdo = org_aFuelRec.getArrOdo();
		String arrLoc = org_aFuelRec.getArrLoc();
        float parking = org_aFuelRec.getParking();
        float toll = org_aFuelRec.getToll();
        float tax_ded_rate = org_aFuelRec.getRate();
        float tax_ded_amt = org_aFuelRec.getTaxDed();
        String notes = org_aFuelRec.getNotes();
		
		tv_type_val.setText(trip_type);
		tv_dep_date.setText(updateDateDisp(depDate));
		tv_dep_odo.setText(df2.format(depOdo));
        tv_dep_dist_unt.setText(dist_unt);
		tv_dep_loc.setText(depLoc);
		// An arrival date of 0 means none was recorded, so the arrival date and travel time keep
		// their layout defaults.
		if(arrDate > 0) {
            tv_arr_date.setText(updateDateDisp(arrDate));
            // Get time if arrDate > 0 as the entries will be in sequence.
            tv_time.setText(getTime(depDate, arrDate));
        }
		// An arrival odometer of 0 hides nothing but skips the whole block, so distance, rate,
		// parking, toll and deduction keep their layout defaults. For example, 12450.5 minus 12400
		// gives "50.5" with the chosen unit, and the rate unit reads currency + "/" + distance
		// unit.
		if(arrOdo > 0) {
            tv_arr_odo.setText(df2.format(arrOdo));
            tv_arr_dist_unt.setText(dist_unt);
            float dist_traveled = arrOdo - depOdo;
            tv_dist.setText(df2.format(dist_traveled));
            tv_dist_unt.setText(dist_unt);
            tv_tax_ded_rate.setText(dfCost.format(tax_ded_rate));
            tv_tax_ded_rate_unt.setText(curr_unt + "/" + dist_unt);
            // A zero parking cost removes its label, value, unit and divider line with GONE, so no
            // empty row or stray line remains; toll below works the same way.
            if(parking > 0) {
                tv_parking_val.setText(dfCost.format(parking));
                tv_parking_unt.setText(curr_unt);
            } else {
                tv_parking.setVisibility(View.GONE);
                tv_parking_val.setVisibility(View.GONE);
                tv_parking_unt.setVisibility(View.GONE);
                div_11.setVisibility(View.GONE);
            }
            if(toll > 0) {
                tv_toll_val.setText(dfCost.format(toll));
                tv_toll_unt.setText(curr_unt);
            } else {
                tv_toll.setVisibility(View.GONE);
                tv_toll_val.setVisibility(View.GONE);
                tv_toll_unt.setVisibility(View.GONE);
                div_12.setVisibility(View.GONE);
            }
            tv_tax_ded_amt.setText(dfCost.format(tax_ded_amt));
            tv_tax_ded_amt_unt.setText(curr_unt);
        }
        tv_arr_loc.setText(arrLoc);
		tv_notes_val.setText(notes);
        tv_notes_val.setSelected(true);
        /* Making the textView scrollable */
        tv_notes_val.setMovementMethod(new ScrollingMovementMethod());
        // Asking the parent not to intercept lets a drag inside the notes scroll the notes instead
        // of the enclosing view, and returning false still passes the event to the TextView's
        // scrolling movement method.
        tv_notes_val.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tv_notes_val.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tax_rates_menu, menu);
        // Context.getDrawable(int) exists only from Lollipop on, so older devices load the same
        // icons through Resources. The add item is shown with the delete icon and the save item
        // with the edit icon.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            menu.findItem(R.id.action_add).setIcon(getDrawable(R.drawable.ic_delete));
            menu.findItem(R.id.action_save).setIcon(getDrawable(R.drawable.ic_edit));
        } else {
            menu.findItem(R.id.action_add).setIcon(getResources().getDrawable(R.drawable.ic_delete));
            menu.findItem(R.id.action_save).setIcon(getResources().getDrawable(R.drawable.ic_edit));
        }
        return super.onCreateOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if(id == R.id.action_add) {
			// The delete-icon item passes 1 and the edit-icon item passes 0; the screen finishes
			// in either case, even when the lookup failed and only a toast was shown.
			editDeleteRecord(rowID,1);
			finish();
		} else if(id == R.id.action_save) {
			editDeleteRecord(rowID, 0);
			finish();
		}
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Looks the record up again by row id, so MainActivity gets the database contents rather than
	 * the parcelled copy this screen was opened with.
	 */
	private void editDeleteRecord(int id, int which) {
		DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
		SharedPreferences SPObj_veh = mainActivity.getSharedPreferences(getString(R.string.SPVehId),
				Context.MODE_PRIVATE);
		String vehId = SPObj_veh.getString(getString(R.string.SPCVehId),
				getString(R.string.NoActVehMsg));
		// A null or empty cursor goes to the else branch, which closes whatever was opened, shows
		// rec_sel_err and starts no activity.
		Cursor c = dbInter.findRecord(id);
		if(c != null && c.getCount() > 0) {
			RecordList aRL = new RecordList();
			aRL = dbInter.getRecordList(c);
			c.close();
			// The cursor and database are closed before MainActivity is started, since neither is
			// used after the record list is built.
			dbInter.close();
			Intent i = new Intent(mainActivity, MainActivity.class);
			Bundle theBundle = new Bundle();
			theBundle.putParcelable(getString(R.string.BundleRL), aRL);
			// which 0 sends BundleGoTo 1 and which 1 sends BundleGoTo 2; any other value only
			// shows def_msg and starts nothing, though this file passes just 0 and 1.
			switch(which) {
				case 0:
					theBundle.putInt(getString(R.string.BundleGoTo), 1);
					i.putExtras(theBundle);
					startActivity(i);
					break;
				case 1:
					theBundle.putInt(getString(R.string.BundleGoTo), 2);
					i.putExtras(theBundle);
					startActivity(i);
					break;
				default:
					Toast.makeText(mainActivity, getString(R.string.def_msg),
							Toast.LENGTH_LONG).show();
					break;
			}
			} else {
					if(c != null) {
						c.close();
					}
					dbInter.close();
					Toast.makeText(mainActivity,
							getString(R.string.rec_sel_err), Toast.LENGTH_LONG).show();
				}
	}
    
    /* This method formats a time given in milliseconds for display.
     * Parameters: millTime - The time in milliseconds. */
    private String updateDateDisp(long millTime) {
    	// The calendar reads fields in the default time zone, and the month name uses the default
    	// locale's short form. Day 5, hour 9 and minute 7 give "5-<month>-<year>, 9:07": the hour
    	// is not padded, but the minute is left-padded to two digits by replacing the space from
    	// "%2s" with '0'.
    	Calendar cal = Calendar.getInstance(Locale.FRANCE);
    	cal.setTimeInMillis(millTime);
    	return String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "-" + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) +
    			"-" + String.valueOf(cal.get(Calendar.YEAR)) + ", " + String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
    			String.format("%2s", String.valueOf(cal.get(Calendar.MINUTE))).replace(' ', '0');
    }

	/**
	 * Only the raw millisecond difference matters; it is truncated to whole seconds, hours are not
	 * wrapped at 24, and minutes are the remainder within the hour. For example, 9,000 seconds
	 * gives h = 2 and m = 150 % 60 = 30, shown as 2 with the hour abbreviation and "30" with the
	 * minute abbreviation.
	 */
	private String getTime(long depTime, long arrTime) {
		Calendar depCal = Calendar.getInstance(Locale.FRANCE);
		depCal.setTimeInMillis(depTime);
		Calendar arrCal = Calendar.getInstance(Locale.FRANCE);
		arrCal.setTimeInMillis(arrTime);
		long seconds = (arrCal.getTimeInMillis() - depCal.getTimeInMillis())/1000;
		long m = (seconds/60)%60;
		long h = seconds/3600;
        return String.valueOf(h) + getString(R.string.hour_abb) + " " +
                String.format("%2s", String.valueOf(m)).replace(' ', '0') + getString(R.string.min_abb);
	}

    private float getRate(String type) {
        DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
        Cursor c = dbInter.getTripTypes();
        if(c.moveToFirst()) {
            do {
                if(c.getString(0).equals(type)) {
                    return c.getFloat(1);
                }
            } while(c.moveToNext());
        }
        return 0;
    }

}
