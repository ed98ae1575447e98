/*
 * Shows the auto-start screen: a checkbox that turns activity-recognition updates on or off, and a
 * list of stored schedules that ends with an "add schedule" row. Ticking the box checks the trial
 * window and Play Services, then connects the Google API client; onConnected then asks for updates
 * every 60 seconds, delivered to ActivityRecognizedService. Unticking waits two seconds and, if
 * the client is connected, removes those updates and disconnects. The enabled state is kept in the
 * SPAuto preferences under SPCGPSAutoStart, which BootupReceiver also reads. popScehdule rebuilds
 * the list from the database on every resume; row taps and long presses open AddSchedule or an
 * edit/delete menu.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.ActivityRecognition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class AutoStartSettings extends ListFragment implements ConnectionCallbacks, OnConnectionFailedListener {

	/**
	 * Static, so it is shared by every instance of this fragment. onConnectionFailed sets it when
	 * it starts a resolution or error dialog, and only onDialogDismissed clears it, so later
	 * failures are ignored while it is set.
	 */
	private static boolean mResolvingError = false;
	/**
	 * Request code for the PendingIntent to ActivityRecognizedService. Start and stop build the
	 * intent with the same code and flags, so removeActivityUpdates gets a PendingIntent matching
	 * the registered one. BootupReceiver uses the same value.
	 */
	private static int ACTIVITY_RECOGNITION_INTENT = 1414;
	Activity mainActivity;
	DatabaseInterface dbInter;
	GoogleApiClient.Builder clientBuilder;
	GoogleApiClient mGoogleApiClient;
	/**
	 * 15 days times 86,400,000 ms a day gives 1,296,000,000 ms, which still fits in an int before
	 * it is added to the stored long date.
	 */
	private static int TRIAL_PERIOD_DAYS = 15;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = getActivity();
		dbInter = new DatabaseInterface(mainActivity);
		MainActivity.pos=9;
		mainActivity.invalidateOptionsMenu();
		// Built once per fragment with activity recognition and this fragment as both callbacks;
		// it is only connected later, when the box is ticked.
		clientBuilder = new GoogleApiClient.Builder(mainActivity);
		clientBuilder.addConnectionCallbacks(this);
		clientBuilder.addOnConnectionFailedListener(this);
		clientBuilder.addApi(ActivityRecognition.API);
		mGoogleApiClient = clientBuilder.build();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View vu = inflater.inflate(R.layout.auto_start_settings, container, false);
		final SharedPreferences spAuto = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPAuto),Context.MODE_PRIVATE);
		final CheckBox cb_auto_start = (CheckBox)vu.findViewById(R.id.checkboxAutoStartEnabled);
		
		// Calling setChecked from inside this listener does not fire it again (CompoundButton
		// skips nested broadcasts), so the unticks of the enable path post no stop.
		cb_auto_start.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor spAutoEdit = spAuto.edit();
				if(isChecked){
					// A non-pro user's trial is over once the stored start date plus 1,296,000,000
					// ms is at or before now. When no date is stored the default is now, so the
					// sum lies in the future and the trial counts as running.
					if(!spAuto.getBoolean(mainActivity.getString(R.string.SPCPro), false) && spAuto.getLong(mainActivity.getString(R.string.SPCFirstPopUpDate),System.currentTimeMillis())+
							(TRIAL_PERIOD_DAYS*24*60*60*1000)<=System.currentTimeMillis()){
						cb_auto_start.setChecked(false);
						new BuyProVersionDialog("Trial Period Up",getString(R.string.trial_period_exp),
								getString(R.string.trial_period_up)).show(getFragmentManager(),"Trial Period Up");						
					}
					else{
						if(checkPlayServices()){
							if(mGoogleApiClient!=null){
								// connect() is asynchronous, and the updates are requested only in
								// onConnected. The preference is set to true at once, before the
								// connection succeeds.
								mGoogleApiClient.connect();
								spAutoEdit.putBoolean(mainActivity.getString(R.string.SPCGPSAutoStart), true);
								spAutoEdit.apply();
								// On the first enable by a non-pro user this shows the trial
								// notice, clears the first-pop-up flag, stores the trial start
								// date and sets the trial alarm. The trial check above and
								// BootupReceiver both compare against that stored date.
								if(!spAuto.getBoolean(mainActivity.getString(R.string.SPCPro), false) && spAuto.getBoolean(mainActivity.getString(R.string.SPCFirstPopUp), true)){
									new BuyProVersionDialog("Auto Start First Pop Up",
											getString(R.string.trial_period),
											getString(R.string.first_pop_up)).show(getFragmentManager(),"Auto Start First Pop Up");
									spAutoEdit.putBoolean(mainActivity.getString(R.string.SPCFirstPopUp), false);
									spAutoEdit.apply();
									spAutoEdit.putLong(mainActivity.getString(R.string.SPCFirstPopUpDate), System.currentTimeMillis());
									spAutoEdit.apply();
									dbInter.setTrialAlarm();
								}
							}else{
								Toast.makeText(mainActivity, getString(R.string.google_api_not_connected), Toast.LENGTH_LONG).show();
								cb_auto_start.setChecked(false);
							}
						}else{
							cb_auto_start.setChecked(false);
						}
					}
				}
				else{
					// The handler is created on the main thread, where this listener runs, so the
					// delayed Runnable runs there too and tests the connection only when it fires.
					Handler handler = new Handler();
					//The counter action is delayed by 2 sec
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// Re-ticking in the else branch runs outside the listener, so it fires
							// the enable branch again: the trial is rechecked and the client is
							// connected once more.
							if(mGoogleApiClient.isConnected()){
								Intent intent = new Intent(mainActivity, ActivityRecognizedService.class);
								PendingIntent pendingIntent = PendingIntent.getService(mainActivity, ACTIVITY_RECOGNITION_INTENT,
							              intent, PendingIntent.FLAG_UPDATE_CURRENT);
								ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, pendingIntent);
								mGoogleApiClient.disconnect();
								spAutoEdit.putBoolean(mainActivity.getString(R.string.SPCGPSAutoStart), false);
								spAutoEdit.apply();
							}else{
								cb_auto_start.setChecked(true);
								Toast.makeText(mainActivity, getString(R.string.unable_to_stop_as), Toast.LENGTH_LONG).show();
							}
				    	}
				    },2000);
				}
						
			}
		});
		
		// The listener is already attached, so restoring the tick here runs the enable branch: the
		// client reconnects and requests updates again each time the view is created.
		if(spAuto.getBoolean(mainActivity.getString(R.string.SPCGPSAutoStart), false))
			cb_auto_start.setChecked(true);
		
		return vu;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume makes schedules added, edited or deleted in AddSchedule show
		// when the user comes back.
		popScehdule();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Intent intent = new Intent(mainActivity, ActivityRecognizedService.class);
		PendingIntent pendingIntent = PendingIntent.getService(mainActivity, ACTIVITY_RECOGNITION_INTENT,
	              intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 60000 ms is the requested detection interval. The PendingIntent matches the one built
		// for removal in the untick path.
		ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient, 60000, pendingIntent);
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only one resolution runs at a time. A resolvable result starts the Play Services
		// activity with request code 1001, and if sending that intent fails the client simply
		// tries to connect again. Otherwise an error dialog is shown.
		if(!mResolvingError){
			if(result.hasResolution()){
				try{
					mResolvingError = true;
					result.startResolutionForResult(mainActivity, 1001);
				}catch(IntentSender.SendIntentException e){
					mGoogleApiClient.connect();
				}
			}else{
				showErrorDialog(result.getErrorCode());
				mResolvingError  = true;
			}
		}
	}
	
	/**
	 * Reads cursor columns 0 to 4 as id, type, day string, start time in ms and end time in ms. It
	 * fills four parallel lists, where a row's values share one index, and swaps each stored day
	 * constant for its display name.
	 */
	private void popScehdule(){
		ArrayList<Integer> id = new ArrayList<Integer>();
		ArrayList<String> type = new ArrayList<String>();
		ArrayList<String> time = new ArrayList<String>();
		ArrayList<String> days = new ArrayList<String>();
		Cursor c = dbInter.getSched();
		Calendar cal = Calendar.getInstance();
		// An empty cursor skips the loop, so the list then holds only the "add schedule" row.
		if(c.moveToFirst()){
			do{
				id.add(c.getInt(0));
				type.add(c.getString(1));
				String temp_days = c.getString(2);
				temp_days = temp_days.replace(mainActivity.getString(R.string.mon_const), mainActivity.getString(R.string.mon_disp));
				temp_days = temp_days.replace(mainActivity.getString(R.string.tue_const), mainActivity.getString(R.string.tue_disp));
				temp_days = temp_days.replace(mainActivity.getString(R.string.wed_const), mainActivity.getString(R.string.wed_disp));
				temp_days = temp_days.replace(mainActivity.getString(R.string.thu_const), mainActivity.getString(R.string.thu_disp));
				temp_days = temp_days.replace(mainActivity.getString(R.string.fri_const), mainActivity.getString(R.string.fri_disp));
				temp_days = temp_days.replace(mainActivity.getString(R.string.sat_const), mainActivity.getString(R.string.sat_disp));
				temp_days = temp_days.replace(mainActivity.getString(R.string.sun_const), mainActivity.getString(R.string.sun_disp));
				days.add(temp_days);
				
				cal.setTimeInMillis(c.getLong(3));
				String am_pm = null;
				if(cal.get(Calendar.AM_PM) == Calendar.AM)
					am_pm = mainActivity.getString(R.string.am);
				else
					am_pm = mainActivity.getString(R.string.pm);
				// The hour comes from the 12-hour field, 0 shown as 12. "%2s" pads the minute to
				// two characters, and the spaces then become zeros. For example 14:05 gives "2:05"
				// plus the PM label.
				String temp_time = String.valueOf(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)) + ":" + 
						String.format("%2s", String.valueOf(cal.get(Calendar.MINUTE))).replace(' ', '0') + " " + am_pm;

				// The same Calendar is reused for the end time, formatted the same way as the
				// start. For example 9:00 and 17:30 give "9:00" plus the AM label, " - ", then
				// "5:30" plus the PM label.
				cal.setTimeInMillis(c.getLong(4));
				if(cal.get(Calendar.AM_PM) == Calendar.AM)
					am_pm = mainActivity.getString(R.string.am);
				else
					am_pm = mainActivity.getString(R.string.pm);
				temp_time += " - " + String.valueOf(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)) + ":" + 
						String.format("%2s", String.valueOf(cal.get(Calendar.MINUTE))).replace(' ', '0') + " " + am_pm;
				time.add(temp_time);
			}while(c.moveToNext());
		}
		c.close();
		//Last row (id -1) is the "add schedule" entry
		id.add(-1);
		type.add("");
		time.add("");
		days.add("");
		
		setListAdapter(new ScheduleListAdapter(mainActivity,
				R.layout.list_auto_start_schedule, type, time, days, id));
		
	}
	
	/**
	 * The type list is passed to super, so the row count is its size, including the add row; the
	 * other three lists are read at the same position.
	 */
	private class ScheduleListAdapter  extends ArrayAdapter<String> {
		private LayoutInflater myInflator;
		private ArrayList<String> type;
		private ArrayList<String> time;
		private ArrayList<String> days;
		private ArrayList<Integer> id;
		public ScheduleListAdapter(Context ctx,int rowView,
				ArrayList<String> type, ArrayList<String> time, ArrayList<String> days, ArrayList<Integer> id) {
			super(ctx, rowView ,type);
			this.type = type;
			this.time = time;
			this.days = days;
			this.id = id;
			myInflator = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so the visibility changes made for the add row
			// never carry over to a normal row. Both click listeners tell the add row apart by
			// add_schedule's visibility, and the long press acts only when it is exactly
			// INVISIBLE.
			View view =  myInflator.inflate(R.layout.list_auto_start_schedule, null);
			TextView tv_type = (TextView)view.findViewById(R.id.textViewType);
			TextView tv_time = (TextView)view.findViewById(R.id.textViewTime);
			TextView tv_days = (TextView)view.findViewById(R.id.textViewDays);	
			TextView tv_add_sched = (TextView)view.findViewById(R.id.add_schedule);
			if(id.get(position).intValue() == -1){
				tv_type.setVisibility(View.INVISIBLE);
				tv_time.setVisibility(View.INVISIBLE);
				tv_days.setVisibility(View.INVISIBLE);
				tv_add_sched.setVisibility(View.VISIBLE);
			}else{
				tv_type.setText(type.get(position));
				tv_time.setText(time.get(position));
				tv_days.setText(days.get(position));
			}
			// Both listeners are set on the whole ListView on every getView call. Each call
			// replaces the last, and they look up the schedule id by the clicked position.
			getListView().setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long ide) {
					TextView tv_add_sched = (TextView)v.findViewById(R.id.add_schedule);
					if(tv_add_sched.getVisibility() == TextView.VISIBLE){
						Intent i = new Intent(mainActivity,AddSchedule.class);
						mainActivity.startActivity(i);
					}else{
						Intent i = new Intent(mainActivity,AddSchedule.class);
						i.putExtra(mainActivity.getString(R.string.BundleAddScheduleEditDel), 1);
						// Edit mode 1 plus the schedule id, boxed as an Integer, tell AddSchedule
						// which row to load.
						i.putExtra(mainActivity.getString(R.string.BundleAddSchedule), (Serializable)id.get(position));
						mainActivity.startActivity(i);
					}
				}
			});
			getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
				
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View v,
						int position, long arg3) {
					TextView tv_add_sched = (TextView)v.findViewById(R.id.add_schedule);
					v.setHapticFeedbackEnabled(true);
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					if(tv_add_sched.getVisibility() == TextView.INVISIBLE){
						DialogFragment newAlert = new AlertDialogFragment();
						Bundle args = new Bundle();
						args.putInt("id", id.get(position));
						newAlert.setArguments(args);
						newAlert.show(getFragmentManager().beginTransaction(), "menu alert");
					}
					// Returning true consumes the long press, so no normal click follows it.
					return true;
				}
			});
			return view;
		}
		
	}
	
	/**
	 * Returns true only when Play Services reports SUCCESS. A resolvable error shows the Play
	 * Services dialog with request code 23, and any other error shows a toast; in both cases the
	 * caller unticks the box.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		boolean availReturn = true;
		int result = googleAPI.isGooglePlayServicesAvailable(mainActivity);
		
		if (result != ConnectionResult.SUCCESS) {	
			if(googleAPI.isUserResolvableError(result)){
				googleAPI.getErrorDialog(mainActivity, result,23).show();
			}else{
				Toast.makeText(mainActivity, getString(R.string.play_services_not_found), Toast.LENGTH_LONG).show();
			}
		  availReturn = false;
		}
		return availReturn;
	}
	
	/**
	 * A public static nested class, so the fragment manager can recreate it from its arguments
	 * bundle. Choice 0 starts AddSchedule in edit mode 1 and choice 1 in delete mode 2. Any other
	 * choice shows a toast but still starts AddSchedule, with no mode extra.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		private int id = 0;

		public Dialog onCreateDialog(Bundle b) {
			final Activity mainActivity = getActivity();
			final CharSequence[] menu = { mainActivity.getString(R.string.edit), mainActivity.getString(R.string.menu_opt_del) };
			id = getArguments().getInt("id");
	        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
	        builder.setTitle(getString(R.string.menu_title));
	        builder.setItems(menu, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	        		   
	        	   if(id >= 0){
	        		   Intent i = new Intent(mainActivity,AddSchedule.class);
	        		   i.putExtra(mainActivity.getString(R.string.BundleAddSchedule), id);
		               switch (which) {
			               case 0:
			            	   i.putExtra(mainActivity.getString(R.string.BundleAddScheduleEditDel), 1);
			                   break;
			               case 1:
			            	   i.putExtra(mainActivity.getString(R.string.BundleAddScheduleEditDel), 2);
			            	   break;
			               default:
			                   Toast.makeText(mainActivity, getString(R.string.def_msg), Toast.LENGTH_LONG).show();
			                   break;
		               }
		               mainActivity.startActivity(i);
	        	   }else{
	        		   Toast.makeText(mainActivity, getString(R.string.rec_sel_err), Toast.LENGTH_LONG).show();
	        	   }
	           }
	        });
	        return builder.create();
		   }
	}

	/**
	 * The error code goes into the arguments, so ErrorDialogFragment can rebuild its dialog when
	 * it is recreated.
	 */
	private void showErrorDialog(int errorCode) {
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt("dialog_error", errorCode);
		dialogFragment.setArguments(args);
		dialogFragment.show(getFragmentManager(), "errordialog");
	}

	public static class ErrorDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		int errorCode = this.getArguments().getInt("dialog_error");
		return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),
		errorCode, 1001);
		}
	
		@Override
		public void onDismiss(DialogInterface dialog) {
			onDialogDismissed();
		}
	}

	public static void onDialogDismissed() {
		mResolvingError = false;
	}
}
