/*
 * Shows the logged trips for one vehicle or for all vehicles, with a spinner to pick the vehicle
 * and a first-use help tip the user can dismiss. onCreate reads the unit and tip preferences and
 * onCreateView inflates the layout. onActivityCreated then calls popSpinnerAndLog, which fills the
 * spinner from MainActivity's static vehicle lists and calls populateLog. populateLog queries
 * DatabaseInterface for the chosen vehicle, turns each Record into display strings held in
 * parallel lists, and hands them to LogListAdapter. A tap opens the record in ViewRecord; a long
 * press opens AlertDialogFragment, which reaches this fragment's activity and database fields
 * through its target fragment and, when the record is found, swaps in AddTrip with an action code
 * in the activity's intent.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

public class FuelLog extends ListFragment
{
    private View vu;
    /**
     * Scratch record reused by each pass of the populateLog loop.
     */
    private Record aRec;
    /**
     * Record list filled by populateLog and the tap handler; the dialog also overwrites it on this
     * fragment through its target reference.
     */
    private RecordList aRL;
    // Others
    private Activity mainActivity;
    private DatabaseInterface dbInter;
    private DecimalFormatSymbols dfs;
    /**
     * df prints up to two decimals and drops trailing zeros (12.50 becomes 12.5); dfCost always
     * prints two (3.5 becomes 3.50).
     */
    private DecimalFormat df, dfCost;
    // Busy with Spinner
    private String vehId;
    // Help Tips
    RelativeLayout layoutHelp;
    // For setting sharedpreferences
    SharedPreferences SPObj_show_tip;
    /**
     * True until the user taps the help overlay; once false, onCreateView never sets up the
     * overlay, so layoutHelp stays null.
     */
    boolean showTipforTap; // initialized in oncreate
    // Busy with Adapter
    ArrayList<String> vehid;
    // Pics
    ArrayList<Bitmap> pic_bmp;
    // Shared Prefs
    private String curr_unt;
    private String dist_unt;
    /**
     * Per-record values overwritten on each pass of the populateLog loop.
     */
    private int day,month,year;



    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	mainActivity = getActivity();
        dbInter = new DatabaseInterface(mainActivity);
        vehid = new ArrayList<String>();
        pic_bmp = new ArrayList<Bitmap>();
        dfs = DecimalFormatSymbols.getInstance();
        // Forcing '.' keeps odometer and cost text the same whatever the device locale's decimal
        // separator is.
        dfs.setDecimalSeparator('.');
        df = new DecimalFormat("0.##",dfs);
        dfCost = new DecimalFormat("0.00",dfs);
        SPObj_show_tip = mainActivity.getSharedPreferences(getString(R.string.SPShowTip),0);
        showTipforTap = SPObj_show_tip.getBoolean(getString(R.string.SPCShowTipForTap),true);

        SharedPreferences SPObj_set = mainActivity.getSharedPreferences(getString(R.string.SPSettings),0);
        String dist = SPObj_set.getString(getString(R.string.SPCDist), getString(R.string.miles));
        curr_unt = SPObj_set.getString(getString(R.string.SPCCurr), getString(R.string.usd));

        // The kilometre abbreviation is used only when the stored setting equals the kilometres
        // string; any other or missing value falls back to miles.
        if (dist.equals(getString(R.string.kilometers)))
        {
            dist_unt = getString(R.string.kms);
        }
        else
        {
            dist_unt = getString(R.string.mi);
        }
        MainActivity.pos =3; // fuel log page is displayed
        // Asks the activity to rebuild its options menu now that pos has changed.
        mainActivity.invalidateOptionsMenu();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        vu = inflater.inflate(R.layout.list_view, container, false);

    	// When the tip was dismissed earlier, layoutHelp is left null and populateLog skips
    	// showing it.
    	if(showTipforTap)
    	{
    		layoutHelp = (RelativeLayout)vu.findViewById(R.id.layoutHelp);
    		TextView tv_help = (TextView)vu.findViewById(R.id.textViewHelp);
    		TextView tv_tap_to_dismiss = (TextView)vu.findViewById(R.id.textViewTapToDismiss);
    		Typeface tf_help_font = Typeface.createFromAsset(mainActivity.getAssets(),"fonts/HelpFont.ttf");
    		tv_help.setTypeface(tf_help_font);
    		tv_tap_to_dismiss.setTypeface(tf_help_font);
    		layoutHelp.setOnClickListener(new View.OnClickListener()
    		{

    			public void onClick(View v) 
    			{
    				// Hides the overlay and stores false under the same key onCreate reads, so
    				// later instances skip the tip; apply writes the preference asynchronously.
    				layoutHelp.setVisibility(View.GONE);
    				final SharedPreferences.Editor SPObj_show_tip_editor = SPObj_show_tip.edit();
    				SPObj_show_tip_editor.putBoolean(mainActivity.getString(R.string.SPCShowTipForTap),false);
    				SPObj_show_tip_editor.apply();
    				showTipforTap = false;
    			}
    		});

    	}
		return vu;
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
		super.onActivityCreated(savedInstanceState);
        popSpinnerAndLog();
    }
    @SuppressWarnings("deprecation")
    @Override
    public void onStart()
    {
        // Reports this screen's name through the application class each time the fragment starts.
        super.onStart();
        ((MileageBuddyApplication)mainActivity.getApplication()).sendScreenName(getString(R.string.ETScFuelLog));
    }
	/**
	 * Builds the spinner data, where index 0 is the all-vehicles entry with a placeholder image
	 * and index i holds MainActivity's entry i-1, then shows the log for the current vehId.
	 * MainActivity.pic_bmp must have at least as many entries as MainActivity.vehid, or the copy
	 * loop goes out of bounds.
	 */
	private void popSpinnerAndLog()
	{
        SharedPreferences SPObj_veh = mainActivity.getSharedPreferences(getString(R.string.SPVehId),0);
    	boolean act = SPObj_veh.getBoolean(getString(R.string.SPCRegIsSet),false);
    	// vehId starts as the all-vehicles label when the registration flag is set, otherwise as
    	// the no-active-vehicle message; it is both the query key and the label shown when the
    	// spinner is hidden.
    	if(act==true)
    	{
    		vehId = getString(R.string.all_vehicles);
    	}
    	else
    	{
    		vehId = getString(R.string.NoActVehMsg);
    	}
    	
		Spinner sp_act_veh = (Spinner)vu.findViewById(R.id.spinnerActiveVeh);
		TextView tvAct = (TextView)vu.findViewById(R.id.textViewActVeh);
		ImageView actPic = (ImageView)vu.findViewById(R.id.imageViewPic);
		// Clearing first keeps repeated calls from stacking duplicate entries.
		vehid.clear();
		pic_bmp.clear();
		vehid.add(0, getString(R.string.all_vehicles));
		pic_bmp.add(0,BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.no_image_sq));
		for(int i=1;i<=MainActivity.vehid.size();i++)
		{
			vehid.add(i, MainActivity.vehid.get(i-1));
			pic_bmp.add(i,MainActivity.pic_bmp.get(i-1));
		}

		// Size 1 means MainActivity has no vehicles and only the all-vehicles entry exists, so the
		// spinner is hidden and the label shows vehId; the placeholder image is set only when
		// vehId is not the no-vehicle message.
		if(vehid.size() <= 1)
		{
			tvAct.setText(vehId);
			if(vehId.equals(getString(R.string.NoActVehMsg)) || pic_bmp.size() <= 0 || pic_bmp.get(0) == null)
			{
			}
			else
			{
				Bitmap temp = pic_bmp.get(0);
				if(temp != null)
				{
					actPic.setImageBitmap(temp); 
					actPic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					actPic.setAdjustViewBounds(true);
				}
			}
			sp_act_veh.setVisibility(View.GONE);
		}
		else
		{
			MyAdapter sp_adapter = new MyAdapter(mainActivity, R.layout.custom_active_veh_spinner,vehid,pic_bmp);
			sp_act_veh.setAdapter(sp_adapter);
		}
		sp_act_veh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
			{
				// Reads the name from the selected row view, so the row layout must keep the
				// vehicle name TextView as the second child of its RelativeLayout, or the cast
				// fails.
				RelativeLayout rlLay = (RelativeLayout)parent.getChildAt(0);
				if(rlLay!=null)
				{
					TextView tv_sp_item = (TextView)rlLay.getChildAt(1);
					if(tv_sp_item!=null && !tv_sp_item.equals(""))
					{
						// The displayed name becomes vehId, the key that populateLog passes to
						// findAllRecords.
						vehId = tv_sp_item.getText().toString();
						populateLog();
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) 
			{
				
			}
		});
		populateLog();
	}
	/**
	 * Queries all records for vehId and turns each into display strings in eight parallel lists
	 * that share one index per record. LogListAdapter reads every list at the same position, so
	 * each list must get exactly one entry on each loop pass.
	 */
	private void populateLog()
	{
		ArrayList<Integer> id = new ArrayList<Integer>();
		ArrayList<String> depDate = new ArrayList<String>();
    	ArrayList<String> depLoc = new ArrayList<String>();
    	ArrayList<String> arrLoc = new ArrayList<String>();
    	ArrayList<String> type = new ArrayList<String>();
    	ArrayList<String> dist = new ArrayList<String>();
    	ArrayList<String> depOdo = new ArrayList<String>();
    	ArrayList<String> taxDed = new ArrayList<String>();
    	
		Cursor c=dbInter.findAllRecords(vehId);
		int size=0;
		String searchDate = "";
		float temp_odo;
		if(c.getCount()>0)
		{
			// The help overlay appears only when there is at least one row to tap and the tip has
			// not been dismissed.
			if(showTipforTap && layoutHelp!=null)
			{
				layoutHelp.setVisibility(View.VISIBLE);
			}
			aRL = dbInter.getRecordList(c);
			size = aRL.size();
			for(int i=0;i<size;i++)
			{
				aRec = new Record();
				aRec = aRL.get(i);
				day = aRec.getDate();
				month = aRec.getMonth();
				year = aRec.getYear();

                Calendar cal = Calendar.getInstance();
                cal.set(year,month,day);

                // Calendar months are zero-based, so month 2 gives the short name for March, e.g.
                // "7-Mar-2015" for day 7, month 2, year 15 in an English locale. The two-digit
                // year is raised to 20xx only after the Calendar is set, and the Calendar is used
                // only for the month name.
                if(year < 100)
				{
					year = year + 2000;
				}
				searchDate = String.valueOf(day)+"-"+cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())+"-"+String.valueOf(year);
				temp_odo = aRec.getDepOdo(); 
				
				depDate.add(searchDate);
				depLoc.add(aRec.getDepLoc());
				// Arrival text appears only beside a departure location: '-' plus the arrival, or
				// '-' plus the not-applicable text when the arrival is empty; with no departure
				// the arrival slot is blank.
				if(!(aRec.getDepLoc().isEmpty()) && !(aRec.getDepLoc().equals("")))
				{
					if(!(aRec.getArrLoc().isEmpty()) && !(aRec.getArrLoc().equals("")))
					{
						arrLoc.add("-"+aRec.getArrLoc());
					}
					else
					{
						arrLoc.add("-"+getString(R.string.not_applicable));
					}
				}
				else
				{
					arrLoc.add("");
				}
				type.add(aRec.getType());
				// Distance is the arrival odometer minus the departure odometer; zero or a
				// negative result shows the in-progress text, otherwise 1200 to 1234.5 gives
				// "(+34.5)" followed by the distance unit.
				float dst = aRec.getArrOdo() - aRec.getDepOdo();
				if(dst <= 0)
				{
					dist.add(getString(R.string.in_progress));
				}
				else
				{
					dist.add("(+"+df.format(dst)+") "+dist_unt);
				}
				
				depOdo.add(df.format(temp_odo));
				// A zero deduction leaves the column blank; otherwise 3.5 shows as "3.50" followed
				// by the currency label.
				if(aRec.getTaxDed()==0)
				{
					taxDed.add("");
				}
				else
				{
					taxDed.add(dfCost.format(aRec.getTaxDed())+ " " +curr_unt);
				}
				// The database row id travels with the row as the arrival view's tag, and both
				// click handlers read it back.
				id.add(aRec.getRowID());
			}
			setListAdapter(new LogListAdapter(mainActivity,R.layout.list_item,depDate,depLoc,arrLoc,type,dist,depOdo,taxDed,id));
	    	this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				public boolean onItemLongClick(AdapterView<?> arg0, View v,
						int arg2, long arg3) 
				{
					v.setHapticFeedbackEnabled(true);
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					
					TextView tvArrLoc = (TextView) v.findViewById(R.id.textViewArrLoc);
					// Passes the row id to the dialog and makes this fragment its target, which
					// the dialog needs in order to reach mainActivity, dbInter and aRL.
					int id = (Integer) tvArrLoc.getTag();
					DialogFragment newAlert = new AlertDialogFragment();
					Bundle args = new Bundle();
					args.putInt("id", id);
					newAlert.setArguments(args);
					newAlert.setTargetFragment(FuelLog.this, 0);
					newAlert.show(getFragmentManager().beginTransaction(), "menu alert");
					
					// Returning true consumes the long press, so the ordinary click handler does
					// not also fire.
					return true;
				}

			});
	    	this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) 
				{
					TextView tvArrLoc = (TextView) v.findViewById(R.id.textViewArrLoc);
					int rowId = (Integer) tvArrLoc.getTag();
					// Loads the single record by row id and opens ViewRecord with it as a
					// parcelable RecordList under the BundleRL key; an empty lookup does nothing.
					Cursor c = dbInter.findRecord(rowId);
					if (c != null && c.getCount() > 0)
					{
						aRL = new RecordList();
						aRL = dbInter.getRecordList(c);
						c.close();
						dbInter.close();
						Bundle theBundle = new Bundle();
						theBundle.putParcelable(getString(R.string.BundleRL),aRL);
						Intent i = new Intent(mainActivity, ViewRecord.class);
						i.putExtras(theBundle);
						mainActivity.startActivity(i);
					}
				}
			});	
		}
		else
		{
			// With no records the list is emptied and the cursor closed, and no click listeners
			// are attached.
			setListAdapter(null);
			c.close();
		}
	}
	/************************************************************************************************************
	 * Adapter for populating the log list
	 *************************************************************************************************************/
	
    private class LogListAdapter extends ArrayAdapter<String>
    {
        private LayoutInflater myInflator;
        private ArrayList<String> depDate;
    	private ArrayList<String> depLoc;
    	private ArrayList<String> arrLoc;
    	private ArrayList<String> type;
    	private ArrayList<String> dist;
    	private ArrayList<String> depOdo;
    	private ArrayList<String> taxDed;
    	private ArrayList<Integer> id;
    	
        public LogListAdapter(Context ctx,int rowView,ArrayList<String> depDate,ArrayList<String> depLoc,ArrayList<String> arrLoc,ArrayList<String> type,ArrayList<String> dist,ArrayList<String> depOdo,ArrayList<String> taxDed, ArrayList<Integer> id)
        {
        	// Passing depDate to the superclass makes the row count equal to its size; the other
        	// lists must be at least as long.
        	super(ctx, rowView, depDate);
            this.id = id;
        	this.depDate = depDate;
        	this.depLoc = depLoc;
        	this.arrLoc = arrLoc;
        	this.type = type;
        	this.dist = dist;
        	this.depOdo = depOdo;
        	this.taxDed = taxDed;
            myInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        public View getView(int position,View convertView,ViewGroup parent)
        {
        	View view;

            // A fresh row is inflated for every position, and convertView is not reused.
            view = myInflator.inflate(R.layout.list_item, null);
            TextView tvDate = (TextView)view.findViewById(R.id.textViewDate);
            tvDate.setText(depDate.get(position));
            TextView tvDepLoc = (TextView)view.findViewById(R.id.textViewDepLoc);
            TextView tvArrLoc = (TextView)view.findViewById(R.id.textViewArrLoc);
            tvDepLoc.setText(depLoc.get(position));
            tvArrLoc.setText(arrLoc.get(position));
            // Tagging with the row id lets the click handlers in populateLog recover which record
            // a row shows.
            tvArrLoc.setTag(id.get(position));
            TextView tvType = (TextView)view.findViewById(R.id.textViewType);
            tvType.setText(type.get(position));
            TextView tvDist = (TextView)view.findViewById(R.id.textViewDist);
            tvDist.setText(dist.get(position));
            TextView tvTaxDed = (TextView)view.findViewById(R.id.textViewTaxDed);
            tvTaxDed.setText(taxDed.get(position));
            
            ImageView icon = (ImageView) view.findViewById(R.id.imageViewServiceIcon);
            // Every row uses the trip icon.
            icon.setImageResource(R.drawable.ic_trip);
            
            return view;
        }
    }
	/******************************************************************************************
	 * Custom Adapter For Active Vehicle
	 ******************************************************************************************/
 
    public class MyAdapter extends ArrayAdapter<String>
    {
    	/**
    	 * Index-aligned with pic_bmp. The constructor replaces both with the caller's lists, so
    	 * they are the fragment's own list objects, not copies.
    	 */
    	ArrayList<String> vehid = new ArrayList<String>();
		ArrayList<Bitmap> pic_bmp = new ArrayList<Bitmap>();
    	
		public MyAdapter(Context ctx, int txtViewResourceId, ArrayList<String> vehid, ArrayList<Bitmap> pic_bmp) 
		{
		      super(ctx, txtViewResourceId, vehid);
		      this.vehid = vehid;
		      this.pic_bmp = pic_bmp;
		}
		/**
		 * The open drop-down and the closed spinner use different row layouts but the same fill
		 * logic.
		 */
		@Override
		public View getDropDownView(int position, View cnvtView, ViewGroup prnt) 
		{
		     return getCustomDropdownView(position, cnvtView, prnt);
		}
		@Override
		public View getView(int pos, View cnvtView, ViewGroup prnt) 
		{
			return getCustomView(pos, cnvtView, prnt);
		}
	
		public View getCustomView(int position, View convertView, ViewGroup parent) 
		{
			View mySpinner = mainActivity.getLayoutInflater().inflate(R.layout.custom_active_veh_spinner, parent, false);
			TextView main_text = (TextView) mySpinner.findViewById(R.id.textViewActiveVeh);
			main_text.setText(vehid.get(position));
			ImageView pic = (ImageView) mySpinner.findViewById(R.id.imageViewPic);
			// A null bitmap leaves the image view as the layout defines it.
			if(pic_bmp.get(position)==null)
			{
			}
			else
			{
				Bitmap temp = pic_bmp.get(position);
				if(temp != null)
				{
					pic.setImageBitmap(temp); 
					pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					pic.setAdjustViewBounds(true);
				}
			}
			return mySpinner;
		}
		public View getCustomDropdownView(int position, View convertView, ViewGroup parent) 
		{
			View mySpinner = mainActivity.getLayoutInflater().inflate(R.layout.custom_active_veh_spinner_dropdown, parent, false);
			TextView main_text = (TextView) mySpinner.findViewById(R.id.textViewActiveVeh);
			main_text.setText(vehid.get(position));
			ImageView pic = (ImageView) mySpinner.findViewById(R.id.imageViewPic);
			if(pic_bmp.get(position)==null)
			{
			}
			else
			{
				Bitmap temp = pic_bmp.get(position);
				if(temp != null)
				{
					pic.setImageBitmap(temp); 
					pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					pic.setAdjustViewBounds(true);
				}
			}
			return mySpinner;
		}
	}


	
    /*******************************************************************************************************************
	 * AlertDialogFragment			: Alert for menu list(static nested ALertDiaog Class)
	 ******************************************************************************************************************/
    
    public static class AlertDialogFragment extends DialogFragment
    {
    	/**
    	 * Row id of the long-pressed record, taken from the "id" argument set in populateLog.
    	 */
    	private int id = 0;
    	CharSequence[] menu;
    	public Dialog onCreateDialog(Bundle b)
    	{
    		id = getArguments().getInt("id");
    		// The target fragment must be a FuelLog that still holds mainActivity and dbInter; the
    		// dialog borrows both instead of creating its own.
    		final FuelLog log = (FuelLog) getTargetFragment();
    		final Activity mainActivity = log.mainActivity;
    		final DatabaseInterface dbInter = log.dbInter;
    		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
    		builder.setTitle(getString(R.string.menu_title));
    		SharedPreferences SPObj_loc = mainActivity.getSharedPreferences(getString(R.string.SPLoc),0);
    		int tripInProgress = SPObj_loc.getInt(getString(R.string.SPCTripInProgress),0);
    		// With a trip in progress only edit and delete are offered; otherwise return trip and
    		// copy trip come first, so the same index means different actions in the two menus.
    		if(tripInProgress > 0)
    		{
    			menu = new CharSequence[] {mainActivity.getString(R.string.edit),
    	                mainActivity.getString(R.string.menu_opt_del)};
    		}
    		else
    		{
    			menu = new CharSequence[] {mainActivity.getString(R.string.return_trip),
    	                mainActivity.getString(R.string.copy_trip),
    	                mainActivity.getString(R.string.edit),
    	                mainActivity.getString(R.string.menu_opt_del)};
    		}
    		
    		builder.setItems(menu, new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int which) {
    				Cursor c = dbInter.findRecord(id);
    				if(c!=null && c.getCount()>0)
    				{
    					log.aRL = new RecordList();
        				log.aRL = dbInter.getRecordList(c);
        				c.close();
        				dbInter.close();
        				Bundle theBundle = new Bundle();
        				theBundle.putParcelable(getString(R.string.BundleRL),log.aRL);
        				// which is the tapped index. It maps to a BundleGoTo code stored in the
        				// activity's intent: 1 edit, 2 delete, 3 return, 4 copy. With no trip in
        				// progress, index 1 gives 4.
        				switch(which)
        				{
        				case 0: // Return Trip or edit trip
        					if(tripInProgress > 0)
        					{
        						theBundle.putInt(getString(R.string.BundleGoTo), 1); // edit trip
        						mainActivity.getIntent().putExtras(theBundle);
        					}
        					else
        					{
        						theBundle.putInt(getString(R.string.BundleGoTo), 3); // return trip
        						mainActivity.getIntent().putExtras(theBundle);
        					}
        					break;
        					
        				case 1: // Delete trip or copy trip
        					if(tripInProgress > 0)
        					{
        						theBundle.putInt(getString(R.string.BundleGoTo), 2); // delete trip
        						mainActivity.getIntent().putExtras(theBundle);
        					}
        					else
        					{
        						theBundle.putInt(getString(R.string.BundleGoTo), 4); // copy trip
        						mainActivity.getIntent().putExtras(theBundle);
        					}
        					break;
        					
        				case 2: // edit trip
        					theBundle.putInt(getString(R.string.BundleGoTo), 1);
        					mainActivity.getIntent().putExtras(theBundle);
        					break;
        					
        				case 3: // delete trip
        					theBundle.putInt(getString(R.string.BundleGoTo), 2);
        					mainActivity.getIntent().putExtras(theBundle);
        					break;
        				
        				default:
        					Toast.makeText(mainActivity, getString(R.string.def_msg),Toast.LENGTH_LONG).show();
        					break;
        				}
        				// Once the record has been found, the main frame is replaced by AddTrip
        				// whichever item was picked, and the activity's highlight is set to home
        				// before resetAll is called.
        				FragmentManager fm = getFragmentManager();
        				FragmentTransaction ft = fm.beginTransaction();
        		    	ft.replace(R.id.main_frame, new AddTrip(),"EDITTRIP");
        		    	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        		    	ft.commit();
        		    	((MainActivity)getActivity()).highlightAtStart = getString(R.string.home);
        		    	((MainActivity) getActivity()).resetAll();
    				}
    				else
    				{
    					// The cursor may be non-null but empty, so it is closed before the
    					// selection error is shown.
    					if(c!=null)
    						c.close();
    					Toast.makeText(mainActivity, getString(R.string.rec_sel_err),Toast.LENGTH_LONG).show();
    				}
    			}
            });
    		return builder.create();
    	}
    }
}
