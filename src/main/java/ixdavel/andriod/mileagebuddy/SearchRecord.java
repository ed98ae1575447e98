/*
 * Collects search criteria (a vehicle, a date with a date filter, and comma-separated note terms),
 * queries DatabaseInterface, and opens SelectedList with the matches. onCreate builds the vehicle
 * spinner from MainActivity's static vehicle and picture lists, adding a first entry for all
 * vehicles, and wires the calendar icon and the date field to a date picker. The picker writes the
 * day, month and year back into this activity. updateDisp then turns them into calDate, the
 * start-of-day time in milliseconds that search passes to the query. calDate is saved across
 * recreation.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SearchRecord extends AppCompatActivity {
	EditText edNotesContaining;
    Spinner spinnerDate;
	
	private Activity mainActivity;
	/**
	 * Day, month and year set by DatePickerFragment. The month is zero-based as the picker gives
	 * it, so January is 0.
	 */
	private int myDate = 0;
	private int myMonth = 0;
	private int myYear = 0;
	/**
	 * Start of the picked day in epoch milliseconds. It stays 0 until a date is picked, and search
	 * passes 0 in that case.
	 */
	private long calDate = 0;
	private EditText edDate;
	private DecimalFormatSymbols dfs;
	private DecimalFormat df;
	/**
	 * The vehicle filter passed to the query. It starts as the all-vehicles text or the
	 * no-active-vehicle message and is replaced by the text of the selected spinner row.
	 */
	private String vehId;
	private DatabaseInterface dbInter;
	/**
	 * Spinner labels and pictures are kept at matching indices, with index 0 holding the
	 * all-vehicles entry.
	 */
	ArrayList<String> vehid;
	ArrayList<Bitmap> pic_bmp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mainActivity = this;
		vehid = new ArrayList<String>();
		pic_bmp = new ArrayList<Bitmap>();
        dbInter = new DatabaseInterface(mainActivity);
		// The date field keeps its text when the activity is made again, so the date it shows
		// comes back with it.
		if(savedInstanceState != null) {
			calDate = savedInstanceState.getLong("calDate");
		}
		
		setContentView(R.layout.search_record);	
		
		ActionBar ab = getSupportActionBar();  
        ab.setTitle(getString(R.string.search_rec_tv));
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
          
        dfs = DecimalFormatSymbols.getInstance();
		dfs.setDecimalSeparator('.');
		df = new DecimalFormat("0.##", dfs);	        	        			

		// The flag in the vehicle preferences decides the starting filter text. When it is unset,
		// the no-active-vehicle message is used, and it is shown in place of the spinner when
		// there are no vehicles.
		SharedPreferences SPObj_veh = mainActivity.getSharedPreferences(getString(R.string.SPVehId), 0);
		boolean act = SPObj_veh.getBoolean(getString(R.string.SPCRegIsSet), false);
		if(act == true){
    		vehId = getString(R.string.all_vehicles);
    	}
    	else {    		
    		vehId = getString(R.string.NoActVehMsg);      		
    	}
		Spinner sp_act_veh = (Spinner) findViewById(R.id.spinnerActiveVeh);
    	TextView tvAct = (TextView) findViewById(R.id.textViewActVeh);
    	ImageView actPic = (ImageView) findViewById(R.id.imageViewPic);
              
    	vehid.add(0, getString(R.string.all_vehicles));
    	// Index 0 gets the placeholder picture so that it pairs with the all-vehicles label.
    	pic_bmp.add(0, BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.no_image_sq));
        // Entries are copied from MainActivity shifted up by one, so MainActivity's vehicle at
        // index 0 lands at index 1 here. With two vehicles, both lists hold three entries.
        for(int i = 1; i <= MainActivity.vehid.size(); i++) {
        	vehid.add(i, MainActivity.vehid.get(i-1));
        	pic_bmp.add(i, MainActivity.pic_bmp.get(i-1));                	
        }
        
        if(vehid.size() <= 1){ // no vehicles besides "all vehicles", then show a textview
        	tvAct.setText(vehId);
        	// The placeholder picture is shown only when the preference flag was set. The spinner
        	// is hidden in both cases, so vehId keeps its starting text.
        	if(!vehId.equals(getString(R.string.NoActVehMsg))) {                		
        		if(pic_bmp.size() > 0 && pic_bmp.get(0) != null) {
        			Bitmap temp = pic_bmp.get(0);
        			if(temp != null) {
        				actPic.setImageBitmap(temp);
        				actPic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        				actPic.setAdjustViewBounds(true);
        			}
        		}
        	}
        	sp_act_veh.setVisibility(View.GONE);
        }
        else {            	
        	MyAdapter sp_adapter = new MyAdapter(mainActivity, R.layout.custom_active_veh_spinner, vehid, pic_bmp);
        	sp_act_veh.setAdapter(sp_adapter);
        }

        // vehId is read from the second child of the spinner's first child, which is the layout of
        // the row on show. This relies on that layout holding its text view at index 1.
        sp_act_veh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
		        RelativeLayout rlLay = (RelativeLayout) parent.getChildAt(0);
		        if(rlLay != null) {
			        TextView tv_sp_item = (TextView) rlLay.getChildAt(1);
			        if(tv_sp_item != null) {
			        	if(!tv_sp_item.equals("")) {
			        		vehId = tv_sp_item.getText().toString();            		
			        	}
			        }
		        }
	        }
		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
						
			}	        
	    });
                    		
		edDate = (EditText) findViewById(R.id.editTextDate);                 		             
		ImageView ivCal = (ImageView) findViewById(R.id.imageViewCal);
		spinnerDate = (Spinner) findViewById(R.id.spinnerDateFilter);
    	edNotesContaining = (EditText) findViewById(R.id.editTextNotesContaining);    	
    	Button search = (Button) findViewById(R.id.buttonSearch);
		
		// The calendar icon and the date field open the same picker, so tapping either one sets
		// the date.
		ivCal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();				
				newFragment.show(getSupportFragmentManager().beginTransaction(), "datePicker"); 
			}
		});
		
		edDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {								
				DialogFragment newFragment = new DatePickerFragment();				
				newFragment.show(getSupportFragmentManager().beginTransaction(), "datePicker");
			}
		});
		
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				search();
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only calDate is saved; myDate, myMonth and myYear return to 0 when the activity is made
		// again.
		outState.putLong("calDate", calDate);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The action bar's up button behaves like the back button.
		if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
		return super.onOptionsItemSelected(item);
	}

	public void search() {		
		String temp_notes_containing = edNotesContaining.getText().toString();
        String[] notes_split = null;
		// The text of the selected date filter item is passed to the query unchanged, together
		// with calDate.
		String date_Filter = spinnerDate.getSelectedItem().toString();

        // Notes are split on commas without trimming, so "gas, toll" gives the terms "gas" and "
        // toll". An empty field leaves notes_split null.
        if(temp_notes_containing != null && temp_notes_containing.length() > 0) {
            notes_split = temp_notes_containing.split(",");
        }

        Cursor c = dbInter.searchRecord(date_Filter, calDate, notes_split, vehId);
		
		// With at least one match, the cursor is turned into a RecordList and passed as a
		// Parcelable under the BundleRL key; with no match, a toast reports that no records were
		// found.
		if(c.getCount() > 0){									
            RecordList aRL = new RecordList();
            aRL = dbInter.getRecordList(c);
						        	
            Bundle theBundle = new Bundle();
        	theBundle.putParcelable(getString(R.string.BundleRL), aRL);   	
        	getRidOfKeyboard();            	 	
        	Intent i = new Intent(mainActivity, SelectedList.class);
        	i.putExtras(theBundle);   
        	startActivity(i);
        }
		else {        
			Toast.makeText(mainActivity, getString(R.string.no_rec_found_msg2), Toast.LENGTH_LONG).show();
		}	
		
		// The cursor is closed on both paths, after the record list has been built from it.
		c.close();
	}
	
/**
 * Draws each spinner row with its vehicle label and, when one is present, the picture at the same
 * index in the parallel list. The closed spinner and its dropdown use different layouts.
 */
public class MyAdapter extends ArrayAdapter<String>{
    	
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
    	 * A new row view is inflated on every call and convertView is not reused. A null bitmap
    	 * leaves the image that the layout already has.
    	 */
    	public View getCustomView(int position, View convertView, ViewGroup parent) {
    		LayoutInflater inflater = mainActivity.getLayoutInflater();
    		View mySpinner = inflater.inflate(R.layout.custom_active_veh_spinner, parent, false);
    		TextView main_text = (TextView) mySpinner.findViewById(R.id.textViewActiveVeh);
            main_text.setText(vehid.get(position));
                        
            ImageView pic = (ImageView) mySpinner.findViewById(R.id.imageViewPic);    		
            if(pic_bmp.get(position) != null) {
            	Bitmap temp = pic_bmp.get(position);
            	if(temp != null) {
            		pic.setImageBitmap(temp);                		
            		pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            		pic.setAdjustViewBounds(true);
            	}
            }                            
            
            return mySpinner;
    	}

    	public View getCustomDropdownView(int position, View convertView, ViewGroup parent) {
    		LayoutInflater inflater = mainActivity.getLayoutInflater();
    		View mySpinner = inflater.inflate(R.layout.custom_active_veh_spinner_dropdown, parent, false); 
    		TextView main_text = (TextView) mySpinner.findViewById(R.id.textViewActiveVeh);            
    		main_text.setText(vehid.get(position));                
                
            ImageView pic = (ImageView) mySpinner.findViewById(R.id.imageViewPic);    		
            if(pic_bmp.get(position) != null) {
            	Bitmap temp = pic_bmp.get(position);
            	if(temp != null) {
            		pic.setImageBitmap(temp);                		
            		pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            		pic.setAdjustViewBounds(true);
            	}
            }                           
    		
            return mySpinner;
    	}    	
    }	
	
	/**
	 * Hides the soft keyboard using the date field's window token before the results screen opens;
	 * any failure is only printed.
	 */
	private void getRidOfKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edDate.getWindowToken(), 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The picked date is written into the fields of the activity that shows the picker.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();
	        int Date = c.get(Calendar.DAY_OF_MONTH);	       
	        int month = c.get(Calendar.MONTH);
	        int year = c.get(Calendar.YEAR);	        
	        
	        // Create a new instance of DatePickerDialog and return it	        
	        return new DatePickerDialog(getActivity(), this, year, month, Date);
	    }

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {						
			
			// getActivity is cast to SearchRecord, so this picker works only when this activity
			// shows it. Setting the three fields and then calling updateDisp keeps calDate in step
			// with them.
			SearchRecord mainActivity = (SearchRecord) getActivity();
			mainActivity.myYear = year;
			mainActivity.myMonth = monthOfYear;
			mainActivity.myDate = dayOfMonth;
			mainActivity.updateDisp();			
		}	
	}
	
	public void updateDisp() {
        // Set the Calendar
        Calendar cal = Calendar.getInstance();       
        // The calendar takes the month as zero-based, the same form the picker supplies.
        cal.set(myYear, myMonth, myDate);
        // Zeroing the hour, minute, second and millisecond aligns calDate to the start of the
        // chosen day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
                            
		// The text is the unpadded day, the short month name in the device locale and the year,
		// joined by hyphens; day 5 with month index 2 gives "5-Mar-" followed by the year in an
		// English locale.
		String currDate = String.valueOf(myDate) + "-" + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + String.valueOf(myYear);
		// calDate now holds local midnight of the chosen day in epoch milliseconds, the value that
		// search sends to the query.
		calDate = cal.getTimeInMillis();
		edDate.setText(currDate);	
	}
}
