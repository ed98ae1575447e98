/*
 * Builds an HTML email that summarises trip records for a chosen date range and vehicle, and hands
 * it to an email app. The fragment's view lets the user pick from and to dates through the nested
 * date picker dialog, choose a vehicle from a spinner, and tick which trip fields to include. The
 * set of ticked boxes is stored in shared preferences as one concatenated string of checkbox
 * labels. sendEmail turns the ticked boxes into parallel lists of column keys and labels, queries
 * the database interface for matching rows, renders each row as HTML, and launches a chooser
 * limited to apps that handle mailto links. The picked range lives in two millisecond fields that
 * the dialog writes directly and that survive recreation through the saved-instance bundle.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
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
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class Email extends Fragment {
	private EditText ed_from_date_disp;
	private EditText ed_to_date_disp;
	/**
	 * Start of the range as epoch millis, set by the dialog to midnight of the picked day; it
	 * stays 0 until a from date is picked or restored.
	 */
	private long emailFromDateInMills = 0;
	/**
	 * End of the range, set to 23:59:59.000 of the picked day so that records later that day still
	 * fall inside it.
	 */
	private long emailToDateInMills = 0;
	/**
	 * One checkbox per optional trip field; their label texts double as the tokens stored in
	 * prePopCbs.
	 */
	CheckBox cbType, cbDepDate, cbDepOdo, cbDepLoc, cbArrDate, cbArrOdo,
			cbArrLoc, cbDistTraveled, cbTimeTraveled, cbTaxDedRate, cbParking,
			cbToll, cbTaxDedAmt, cbNotes;

	/**
	 * Column keys for the query, kept index-aligned with emailTrip; populateTripFields rebuilds
	 * both on each send.
	 */
	ArrayList<String> dbTrip;
	/**
	 * Display labels for the email, one for each entry of dbTrip at the same index.
	 */
	ArrayList<String> emailTrip;

	TextView tv_fillup_desc;
	TextView tv_service_desc;
	TextView tv_expense_desc;
	TextView tv_trip_desc;

	/**
	 * Vehicle passed to the query and shown in the subject; it starts as the all-vehicles string
	 * or the no-active-vehicle message, and the spinner listener may replace it.
	 */
	private String vehId;
	/**
	 * Spinner rows: index 0 is the all-vehicles entry, followed by the vehicle ids from
	 * MainActivity shifted up by one; pic_bmp is aligned with it index for index.
	 */
	ArrayList<String> vehid;
	ArrayList<Bitmap> pic_bmp;
	Activity mainActivity;

	DatabaseInterface dbInter;
	SharedPreferences spSettings;

	SharedPreferences spObjCb;
	SharedPreferences.Editor spObjCbEdit;
	/**
	 * Concatenation of the labels of every ticked checkbox, with no separator; whether a box is
	 * ticked is tested with contains on this string.
	 */
	String prePopCbs;
	private DecimalFormat dfCost;
	private DecimalFormat df;
	ArrayList<Uri> uris;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = getActivity();
		dbInter = new DatabaseInterface(mainActivity);
		// On recreation the picked range comes back from the bundle written in
		// onSaveInstanceState; on a first start both values stay 0.
		if (savedInstanceState != null) {
			emailFromDateInMills = savedInstanceState.getLong(getString(R.string.BundleEmailFromDate));
			emailToDateInMills = savedInstanceState.getLong(getString(R.string.BundleEmailToDate));
		}
		vehid = new ArrayList<String>();
		pic_bmp = new ArrayList<Bitmap>();

		MainActivity.pos = 7;
		// Rebuilds the activity's options menu after MainActivity.pos has been changed.
		mainActivity.invalidateOptionsMenu();
		spSettings = mainActivity.getSharedPreferences(
				mainActivity.getString(R.string.SPSettings),
				Context.MODE_PRIVATE);
		spObjCb = mainActivity.getSharedPreferences(
				getString(R.string.SPEmailCBs), Context.MODE_PRIVATE);
		// One editor is shared by all checkbox listeners, and each change is written with apply,
		// which does not wait for the disk write.
		spObjCbEdit = spObjCb.edit();

		// The decimal separator is forced to '.' so amounts read the same in every locale; dfCost
		// always shows two decimals (3.5 gives 3.50), while df drops trailing zeros (50.0 gives
		// 50, 50.25 stays 50.25).
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
		dfs.setDecimalSeparator('.');
		dfCost = new DecimalFormat("0.00", dfs);
		df = new DecimalFormat("0.##", dfs);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The picked range is read back in onCreate; the date fields keep their own text.
		outState.putLong(getString(R.string.BundleEmailFromDate), emailFromDateInMills);
		outState.putLong(getString(R.string.BundleEmailToDate), emailToDateInMills);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View vu = inflater.inflate(R.layout.email, container, false);

		// Getting views
		ed_from_date_disp = (EditText) vu.findViewById(R.id.editTextFromDate);
		ed_to_date_disp = (EditText) vu.findViewById(R.id.editTextToDate);
		ImageView iv_from_cal = (ImageView) vu
				.findViewById(R.id.imageViewCalFrom);
		ImageView iv_to_cal = (ImageView) vu.findViewById(R.id.imageViewCalTo);

		cbType = (CheckBox) vu.findViewById(R.id.checkBoxEmailType);
		cbDepDate = (CheckBox) vu.findViewById(R.id.checkBoxEmailDepDate);
		cbDepOdo = (CheckBox) vu.findViewById(R.id.checkBoxEmailDepOdo);
		cbDepLoc = (CheckBox) vu.findViewById(R.id.checkBoxEmailDepLoc);
		cbArrDate = (CheckBox) vu.findViewById(R.id.checkBoxEmailArrDate);
		cbArrOdo = (CheckBox) vu.findViewById(R.id.checkBoxEmailArrOdo);
		cbArrLoc = (CheckBox) vu.findViewById(R.id.checkBoxEmailArrLoc);
		cbDistTraveled = (CheckBox) vu
				.findViewById(R.id.checkBoxEmailDistTraveled);
		cbTimeTraveled = (CheckBox) vu
				.findViewById(R.id.checkBoxEmailTimeTraveled);
		cbTaxDedRate = (CheckBox) vu
				.findViewById(R.id.checkBoxEmailTaxDeductionRate);
		cbParking = (CheckBox) vu.findViewById(R.id.checkBoxEmailParking);
		cbToll = (CheckBox) vu.findViewById(R.id.checkBoxEmailToll);
		cbTaxDedAmt = (CheckBox) vu
				.findViewById(R.id.checkBoxEmailTaxDeductionAmount);
		cbNotes = (CheckBox) vu.findViewById(R.id.checkBoxEmailNotes);

		// Populating active vehicle id
		// Get active vehicle id
		final SharedPreferences SPObj_veh = mainActivity
				.getSharedPreferences(getString(R.string.SPVehId),
						Context.MODE_PRIVATE);

		// This flag decides only the initial vehId text; the spinner listener may overwrite it
		// later.
		boolean act = SPObj_veh.getBoolean(getString(R.string.SPCRegIsSet),
				false);

		if (act) {
			// Default to all vehicles
			vehId = getString(R.string.all_vehicles);
		} else {
			// Active vehicle id not set
			vehId = getString(R.string.NoActVehMsg);
		}

		final Spinner sp_act_veh = (Spinner) vu
				.findViewById(R.id.spinnerActiveVeh);
		TextView tvAct = (TextView) vu.findViewById(R.id.textViewActVeh);
		ImageView actPic = (ImageView) vu.findViewById(R.id.imageViewPic);

		// rearranging the vehicle array
		vehid.clear();
		pic_bmp.clear();
		vehid.add(0, getString(R.string.all_vehicles));
		pic_bmp.add(0, BitmapFactory.decodeResource(mainActivity.getResources(),
				R.drawable.no_image_sq));
		// Copies MainActivity's lists one slot higher, so MainActivity entry k lands at index k+1;
		// with three vehicles, each list ends up with four entries.
		for (int i = 1; i <= MainActivity.vehid.size(); i++) {

			vehid.add(i, MainActivity.vehid.get(i - 1));
			pic_bmp.add(i, MainActivity.pic_bmp.get(i - 1));
		}

		// A list holding only the all-vehicles entry means there are no vehicles. The current
		// vehId is then shown as plain text, the placeholder image at index 0 is shown unless no
		// active vehicle is set, and the spinner is hidden.
		if (vehid.size() <= 1) {
			// Show the vehicle id as static text
			tvAct.setText(vehId);

			if (!vehId.equals(getString(R.string.NoActVehMsg))) {
				if (pic_bmp.size() > 0) {
					if (pic_bmp.get(0) != null) {
						Bitmap temp = pic_bmp.get(0);
						if (temp != null) {
							actPic.setImageBitmap(temp);
							actPic.setScaleType(ScaleType.CENTER_INSIDE);
							actPic.setAdjustViewBounds(true);
						}
					}
				}
			}

			sp_act_veh.setVisibility(View.GONE);
		} else {
			MyAdapter sp_adapter = new MyAdapter(mainActivity,
					R.layout.custom_active_veh_spinner, vehid, pic_bmp);

			sp_act_veh.setAdapter(sp_adapter);

		}

		sp_act_veh.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the text of the collapsed spinner view instead of vehid.get(position).
				// This relies on the row layout being a RelativeLayout whose second child is the
				// vehicle TextView; the null checks leave vehId unchanged when that view is not
				// there.
				RelativeLayout rlLay = (RelativeLayout) parent.getChildAt(0);

				if (rlLay != null) {
					TextView tv_sp_item = (TextView) rlLay.getChildAt(1);

					if (tv_sp_item != null) {
						if (!tv_sp_item.equals("")) {
							// Getting the selected value
							vehId = tv_sp_item.getText().toString();

						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Prepopulating the details that were selected in the last email
		prePopCbs = spObjCb.getString(getString(R.string.SPCPreTripsCBs), "");

		if (prePopCbs.contains(cbType.getText()))
			cbType.setChecked(true);

		if (prePopCbs.contains(cbDepDate.getText()))
			cbDepDate.setChecked(true);

		if (prePopCbs.contains(cbDepOdo.getText()))
			cbDepOdo.setChecked(true);

		if (prePopCbs.contains(cbDepLoc.getText()))
			cbDepLoc.setChecked(true);

		if (prePopCbs.contains(cbArrDate.getText()))
			cbArrDate.setChecked(true);

		if (prePopCbs.contains(cbArrOdo.getText()))
			cbArrOdo.setChecked(true);

		if (prePopCbs.contains(cbArrLoc.getText()))
			cbArrLoc.setChecked(true);

		if (prePopCbs.contains(cbDistTraveled.getText()))
			cbDistTraveled.setChecked(true);

		if (prePopCbs.contains(cbTimeTraveled.getText()))
			cbTimeTraveled.setChecked(true);

		if (prePopCbs.contains(cbTaxDedRate.getText()))
			cbTaxDedRate.setChecked(true);

		if (prePopCbs.contains(cbParking.getText()))
			cbParking.setChecked(true);

		if (prePopCbs.contains(cbToll.getText()))
			cbToll.setChecked(true);

		if (prePopCbs.contains(cbTaxDedAmt.getText()))
			cbTaxDedAmt.setChecked(true);

		if (prePopCbs.contains(cbNotes.getText()))
			cbNotes.setChecked(true);

		// Checkbox event listeners
		cbType.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbType.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbType.getText().toString(),
							"");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		cbDepDate.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbDepDate.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbDepDate.getText()
							.toString(), "");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		cbDepOdo.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbDepOdo.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbDepOdo.getText().toString(),
							"");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		cbDepLoc.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbDepLoc.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbDepLoc.getText().toString(),
							"");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		cbArrDate.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbArrDate.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbArrDate.getText()
							.toString(), "");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		cbArrOdo.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbArrOdo.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbArrOdo.getText().toString(),
							"");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		cbArrLoc.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbArrLoc.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbArrLoc.getText().toString(),
							"");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		cbDistTraveled.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbDistTraveled.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbDistTraveled.getText()
							.toString(), "");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		cbTimeTraveled.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbTimeTraveled.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbTimeTraveled.getText()
							.toString(), "");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		cbTaxDedRate.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbTaxDedRate.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbTaxDedRate.getText()
							.toString(), "");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		cbParking.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbParking.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbParking.getText()
							.toString(), "");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		cbToll.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbToll.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbToll.getText().toString(),
							"");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		cbTaxDedAmt.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbTaxDedAmt.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbTaxDedAmt.getText()
							.toString(), "");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		cbNotes.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					prePopCbs = prePopCbs + cbNotes.getText().toString();
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				} else {
					prePopCbs = prePopCbs.replace(cbNotes.getText().toString(),
							"");
					spObjCbEdit.putString(
							getString(R.string.SPCPreTripsCBs), prePopCbs);
					spObjCbEdit.apply();
				}

			}
		});

		// Event listeners
		iv_from_cal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = DatePickerFragment.newInstance("from");
				newFragment.setTargetFragment(Email.this, 0);
				newFragment.show(getFragmentManager().beginTransaction(),
						"datePicker");

			}
		});

		ed_from_date_disp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = DatePickerFragment.newInstance("from");
				newFragment.setTargetFragment(Email.this, 0);
				newFragment.show(getFragmentManager().beginTransaction(),
						"datePicker");

			}
		});

		// Same as the from pickers, but with type to, so the dialog sets the end of the range.
		iv_to_cal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = DatePickerFragment.newInstance("to");
				newFragment.setTargetFragment(Email.this, 0);
				newFragment.show(getFragmentManager().beginTransaction(),
						"datePicker");

			}
		});

		ed_to_date_disp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = DatePickerFragment.newInstance("to");
				newFragment.setTargetFragment(Email.this, 0);
				newFragment.show(getFragmentManager().beginTransaction(),
						"datePicker");

			}
		});

		return vu;
	}

	/**
	 * Validates the input, renders the body and starts the email chooser. populateTripFields must
	 * run first because getTripBodyForEmail reads the lists it builds and extends them.
	 */
	public void sendEmail() {

		Intent i;
		// Get the list of records between the given date ranges for the active
		// vehicle
		populateTripFields();

		// A date field whose text still contains yyyy counts as not picked, and an empty dbTrip
		// means no field is ticked; either case shows a toast and sends nothing.
		if (ed_from_date_disp.getText().toString().contains("yyyy")
				|| ed_to_date_disp.getText().toString().contains("yyyy")
				|| dbTrip.size() <= 0) {
			// User did not select date ranges or checkboxes
			Toast.makeText(mainActivity, getString(R.string.email_user_err),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Subject dates are built as day, comma, short month name, space, year, using
		// getReadableMth so the month text does not depend on locale; day 5 of month index 2 gives
		// 5,Mar followed by the year.
		Calendar tempCal = Calendar.getInstance();
		String fromDate, toDate;
		tempCal.setTimeInMillis(emailFromDateInMills);
		fromDate = String.valueOf(tempCal.get(Calendar.DAY_OF_MONTH)) + ","
				+ getReadableMth(tempCal.get(Calendar.MONTH)) + " "
				+ String.valueOf(tempCal.get(Calendar.YEAR));

		tempCal.setTimeInMillis(emailToDateInMills);
		toDate = String.valueOf(tempCal.get(Calendar.DAY_OF_MONTH)) + ","
				+ getReadableMth(tempCal.get(Calendar.MONTH)) + " "
				+ String.valueOf(tempCal.get(Calendar.YEAR));

		String emailBody = "";
		String body;

		String subj = "Data for " + vehId + " from " + fromDate + " to "
				+ toDate;

		// A new list is created on each send and attached below as the stream extra of the
		// multiple-send intent.
		uris = new ArrayList<Uri>();

		if (dbTrip.size() > 0) {

			body = getTripBodyForEmail(dbTrip, emailTrip);

			if (body.length() > 0) {
				emailBody += body;
			}
		}
		// An empty body means the query returned no rows for this range and vehicle, which leads
		// to the no-records toast.
		if (emailBody.length() > 0) {
			emailBody += "<i>"+ getString(R.string.footnote_for_email)+"</i>";
			// Null cursor values turn into the text null when concatenated into the body, so every
			// such occurrence is swapped for the not-applicable string.
			emailBody = emailBody.replace("null",getString(R.string.not_applicable));
			// Html.fromHtml collapses runs of spaces, so spaces become non-breaking entities to
			// keep the two- and four-space indents of the field lines. The tags added in this
			// class contain no spaces, so they are unaffected.
			emailBody = emailBody.replace(" ", "&nbsp;");

			i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			i.setType("*/*");

			i.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
			i.putExtra(Intent.EXTRA_TEXT,
					Html.fromHtml(emailBody));
			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

			// The analytics event is sent after the chooser is started, so it records only that
			// the chooser was opened, not which app was picked or whether a message went out.
			startActivity(createEmailOnlyChooserIntent(i, "Send via email"));

			((MileageBuddyApplication) mainActivity.getApplication())
					.sendEvent(getString(R.string.event_email),
							getString(R.string.event_click));

		} else {
			Toast.makeText(mainActivity, getString(R.string.no_rec_for_email),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Date dialog that writes the picked day straight into the target Email fragment's fields. It
	 * must be shown with setTargetFragment pointing at an Email, as the cast in onDateSet
	 * requires.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		/**
		 * The calendar is created with the fragment, so the dialog opens on the day the fragment
		 * was made, not on a previously picked date.
		 */
		Calendar c = Calendar.getInstance();
		int dt, mth, yr;
		String type;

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
			// type is read from the arguments each time the dialog is built, so it is still known
			// after recreation.
			type = getArguments().getString("type");

			// Use the current date as the default date in the picker
			dt = c.get(Calendar.DAY_OF_MONTH);
			mth = c.get(Calendar.MONTH);
			yr = c.get(Calendar.YEAR);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, yr, mth, dt);
		}

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The target's fields are written directly, so the Email fragment's view must already
			// exist when a date is set.
			Email email = (Email) getTargetFragment();
			// A two-digit year is moved into the 2000s, so 7 becomes 2007; larger years pass
			// unchanged.
			if(year < 100)
				year+=2000;

			yr = year;
			mth = monthOfYear;
			dt = dayOfMonth;

			// c is updated in place, so the time-of-day fields set below apply to the picked day.
			c.set(yr, mth, dt);

			// Setting the date on UI
			String dispDate = String.valueOf(dt) + "-"
					+ c.getDisplayName(Calendar.MONTH, Calendar.SHORT,
							Locale.getDefault()) + "-" + String.valueOf(yr);

			// From dates snap to 00:00:00.000 and to dates to 23:59:59.000, so picking the same
			// day for both covers that whole day from its first millisecond to its last full
			// second.
			if (type.equals("from")) {
				email.ed_from_date_disp.setText(dispDate);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				email.emailFromDateInMills = c.getTimeInMillis();
			} else {
				email.ed_to_date_disp.setText(dispDate);
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 59);
				c.set(Calendar.MILLISECOND, 0);
				email.emailToDateInMills = c.getTimeInMillis();
			}

		}
	}

	// Collect the trip fields selected in the UI into temp lists
	private void populateTripFields() {
		emailTrip = new ArrayList<String>();
		dbTrip = new ArrayList<String>();

		if (prePopCbs.contains(cbType.getText())) {
			dbTrip.add("type");
			emailTrip.add(getString(R.string.type));
		}
		if (prePopCbs.contains(cbDepDate.getText())) {
			dbTrip.add("depdate");
			emailTrip.add(getString(R.string.date_time));
		}
		if (prePopCbs.contains(cbDepOdo.getText())) {
			dbTrip.add("depodo");
			emailTrip.add(getString(R.string.odometer));
		}
		if (prePopCbs.contains(cbDepLoc.getText())) {
			dbTrip.add("deploc");
			emailTrip.add(getString(R.string.location));
		}
		if (prePopCbs.contains(cbArrDate.getText())) {
			dbTrip.add("arrdate");
			emailTrip.add(getString(R.string.date_time));
		}
		if (prePopCbs.contains(cbArrOdo.getText())) {
			dbTrip.add("arrodo");
			emailTrip.add(getString(R.string.odometer));
		}
		if (prePopCbs.contains(cbArrLoc.getText())) {
			dbTrip.add("arrloc");
			emailTrip.add(getString(R.string.location));
		}
		if (prePopCbs.contains(cbDistTraveled.getText())) {
			dbTrip.add("'dist'");
			emailTrip.add(getString(R.string.dist_traveled));
		}
		if (prePopCbs.contains(cbTimeTraveled.getText())) {
			dbTrip.add("'time'");
			emailTrip.add(getString(R.string.time_traveled));
		}
		if (prePopCbs.contains(cbTaxDedRate.getText())) {
			dbTrip.add("taxDedRate");
			emailTrip.add(getString(R.string.tax_deduction_rate));
		}
		if (prePopCbs.contains(cbParking.getText())) {
			dbTrip.add("parking");
			emailTrip.add(getString(R.string.parking));
		}
		if (prePopCbs.contains(cbToll.getText())) {
			dbTrip.add("toll");
			emailTrip.add(getString(R.string.toll));
		}
		if (prePopCbs.contains(cbTaxDedAmt.getText())) {
			dbTrip.add("taxded");
			emailTrip.add(getString(R.string.tax_deduction_amount));
		}
		if (prePopCbs.contains(cbNotes.getText())) {
			dbTrip.add("notes");
			emailTrip.add(getString(R.string.notes_tv));

		}
	}

	// Get the email body for trip records
	private String getTripBodyForEmail(ArrayList<String> dbTrip,
			ArrayList<String> emailTrip) {

		// Renders one HTML block per cursor row. The four fixed keys are inserted at the front of
		// both lists, which changes the caller's lists, so those four values are requested on
		// every query. The loop reads columns 0 to 2 as day, month index and year, and columns 3
		// to 6 as departure millis, arrival millis, departure odometer and arrival odometer. Each
		// column i from 7 on is paired with list entry i-3.
		String body = "";

		// The following 4 trip fields are always queried
		dbTrip.add(0, "depdate");
		emailTrip.add(0, "DepDate");
		dbTrip.add(1, "arrdate");
		emailTrip.add(1, "ArrDate");
		dbTrip.add(2, "depodo");
		emailTrip.add(2, "DepOdo");
		dbTrip.add(3, "arrodo");
		emailTrip.add(3, "ArrOdo");

		// Example: with Type and Notes ticked, the lists become depdate, arrdate, depodo, arrodo,
		// type, notes, and columns 7 and 8 are rendered with entries 4 and 5. A null cursor, or
		// one with no rows, yields an empty string.
		Cursor c = dbInter.getRecsWithinDateRange(emailFromDateInMills,
				emailToDateInMills, dbTrip, vehId);

		if (c != null) {
			if (c.moveToFirst()) {
				boolean depHeaderApplied;
				boolean arrHeaderApplied;
				String day, mth, yr;

				do {
					// Reset for each row so the departure and arrival subheadings appear at most
					// once per trip, just before the first field of their group.
					depHeaderApplied = false;
					arrHeaderApplied = false;

					day = c.getString(0);
					mth = getReadableMth(c.getInt(1));
					yr = c.getString(2);

					body += "<u>" + day + "," + mth + " " + yr
							+ "</u><br>";
					// Starting at 7 skips the date columns and the fixed columns, so entries 0 to
					// 3 are never rendered on their own. A ticked departure date is printed from
					// column 3 when its own selected entry comes up.
					for (int i = 7; i < c.getColumnCount(); i++) {
						if (dbTrip.get(i - 3).equals("depdate")) {
							// DepDate
							if (!depHeaderApplied) {
								body += "  <u>"
										+ getString(R.string.departure)
										+ "</u><br>";
								depHeaderApplied = true;
							}

							body += "    <b>" + emailTrip.get(i - 3)
									+ ": </b>" + getDateDisp(c.getLong(3))
									+ "<br>";
						} else if (dbTrip.get(i - 3).equals("depodo")) {
							// DepOdo
							if (!depHeaderApplied) {
								body += "  <u>"
										+ getString(R.string.departure)
										+ "</u><br>";
								depHeaderApplied = true;
							}
							body += "    <b>" + emailTrip.get(i - 3)
									+ ": </b>" + c.getString(5) + "<br>";
						} else if (dbTrip.get(i - 3).equals("deploc")) {
							// DepLoc
							if (!depHeaderApplied) {
								body += "  <u>"
										+ getString(R.string.departure)
										+ "</u><br>";
								depHeaderApplied = true;
							}
							body += "    <b>" + emailTrip.get(i - 3)
									+ ": </b>" + c.getString(i) + "<br>";
						} else if (dbTrip.get(i - 3).equals("arrdate")) {
							// ArrDate
							if (!arrHeaderApplied) {
								body += "  <u>"
										+ getString(R.string.arrival)
										+ "</u><br>";
								arrHeaderApplied = true;
							}
							// An arrival time of 0 or less is taken as a trip without an arrival
							// and printed as not applicable; the travel-time line below uses the
							// same test.
							if (c.getLong(4) > 0) {
								body += "    <b>" + emailTrip.get(i - 3)
										+ ": </b>"
										+ getDateDisp(c.getLong(4)) + "<br>";
							} else {
								body += "    <b>" + emailTrip.get(i - 3)
										+ ": </b>"
										+ mainActivity
												.getString(R.string.not_applicable)
										+ "<br>";
							}
						} else if (dbTrip.get(i - 3).equals("arrodo")) {
							// ArrOdo
							if (!arrHeaderApplied) {
								body += "  <u>"
										+ getString(R.string.arrival)
										+ "</u><br>";
								arrHeaderApplied = true;
							}
							// An arrival odometer of 0 or less likewise means no arrival; the
							// distance line below uses the same test.
							if (c.getFloat(6) > 0) {
								body += "    <b>" + emailTrip.get(i - 3)
										+ ": </b>" + c.getString(6) + "<br>";
							} else {
								body += "    <b>" + emailTrip.get(i - 3)
										+ ": </b>"
										+ mainActivity
												.getString(R.string.not_applicable)
										+ "<br>";
							}
						} else if (dbTrip.get(i - 3).equals("arrloc")) {
							// ArrLoc
							if (!arrHeaderApplied) {
								body += "  <u>"
										+ getString(R.string.arrival)
										+ "</u><br>";
								arrHeaderApplied = true;
							}
							body += "    <b>" + emailTrip.get(i - 3)
									+ ": </b>" + c.getString(i) + "<br>";
						} else if (dbTrip.get(i - 3).equals("'time'")) {
							// Time
							if (c.getLong(4) > 0) {
								body += "  <b>" + emailTrip.get(i - 3)
										+ ": </b>"
										+ getTime(c.getLong(3), c.getLong(4))
										+ "<br>";
							} else {
								body += "  <b>" + emailTrip.get(i - 3)
										+ ": </b>"
										+ mainActivity
												.getString(R.string.not_applicable)
										+ "<br>";
							}
						} else if (dbTrip.get(i - 3).equals("'dist'")) {
							// Dist
							if (c.getFloat(6) > 0) {
								// Distance is the arrival odometer minus the departure odometer:
								// 1250.5 - 1200 gives 50.5 through df.
								body += "  <b>" + emailTrip.get(i - 3)
										+ ": </b>"
										+ df.format(c.getFloat(6) - c.getFloat(5))
										+ "<br>";
							} else {
								body += "  <b>" + emailTrip.get(i - 3)
										+ ": </b>"
										+ mainActivity
												.getString(R.string.not_applicable)
										+ "<br>";
							}
						} else if (dbTrip.get(i - 3).equals("taxDedRate")
								|| dbTrip.get(i - 3).equals("parking")
								|| dbTrip.get(i - 3).equals("toll")
								|| dbTrip.get(i - 3).equals("taxded")) {
							// Cost
							body += "  <b>"
									+ emailTrip.get(i - 3)
									+ ": </b>"
									+ dfCost.format(c.getFloat(i))
									+ "<br>";
						} else {
							body += "  <b>" + emailTrip.get(i - 3)
									+ ": </b>" + c.getString(i) + "<br>";
						}
					}
					body += "<br>";
				} while (c.moveToNext());

			}

			c.close();

		}
		return body;
	}

	/**
	 * Maps a Calendar month constant to a fixed English abbreviation that does not depend on
	 * locale; a value outside 0 to 11 returns an empty string.
	 */
	private static String getReadableMth(int calMth){

		String mth = "";
		switch(calMth){
		case Calendar.JANUARY:
			mth = "Jan";
			break;
		case Calendar.FEBRUARY:
			mth = "Feb";
			break;
		case Calendar.MARCH:
			mth = "Mar";
			break;
		case Calendar.APRIL:
			mth = "Apr";
			break;
		case Calendar.MAY:
			mth = "May";
			break;
		case Calendar.JUNE:
			mth = "Jun";
			break;
		case Calendar.JULY:
			mth = "Jul";
			break;
		case Calendar.AUGUST:
			mth = "Aug";
			break;
		case Calendar.SEPTEMBER:
			mth = "Sep";
			break;
		case Calendar.OCTOBER:
			mth = "Oct";
			break;
		case Calendar.NOVEMBER:
			mth = "Nov";
			break;
		case Calendar.DECEMBER:
			mth = "Dec";
			break;
		}
		return mth;

	}

	// Helper function to convert time in millisec to human readable date
	private String getDateDisp(long millTime) {
		// Obtain a calendar object
		Calendar cal = Calendar.getInstance(Locale.FRANCE);
		cal.setTimeInMillis(millTime);

		return String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "-"
				+ cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
				+ "-" + String.valueOf(cal.get(Calendar.YEAR)) + ", "
				+ String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + ":"
				+ String.format("%2s",String.valueOf(cal.get(Calendar.MINUTE))).replace(' ', '0');
	}

	/**
	 * Returns the arrival minus the departure as whole hours and remaining minutes, dropping the
	 * seconds. For example, 7,500,000 ms gives 7500 s, so h = 2 and m = 125 % 60 = 5, printed as
	 * 2, the hour abbreviation, a space, 05 and the minute abbreviation. Hours are not capped at
	 * 24, so a 26-hour trip shows 26.
	 */
	private String getTime(long depTime, long arrTime) {
		Calendar depCal = Calendar.getInstance(Locale.FRANCE);
		depCal.setTimeInMillis(depTime);

		Calendar arrCal = Calendar.getInstance(Locale.FRANCE);
		arrCal.setTimeInMillis(arrTime);

		long seconds = (arrCal.getTimeInMillis() - depCal.getTimeInMillis()) / 1000;
		long m = (seconds / 60) % 60;
		long h = seconds / (60 * 60);

		return String.valueOf(h) + getString(R.string.hour_abb) + " "
				+ String.format("%2s", String.valueOf(m)).replace(' ', '0')
				+ getString(R.string.min_abb);

	}

	/**
	 * Offers the full send intent only to apps that also handle a mailto SENDTO intent. Each such
	 * package gets its own copy of source; the first copy becomes the chooser's main target and
	 * the rest go in as initial intents. When no app handles mailto, it falls back to a plain
	 * chooser over source.
	 */
	public Intent createEmailOnlyChooserIntent(Intent source,
			CharSequence chooserTitle) {
		Stack<Intent> intents = new Stack<Intent>();
		Intent i = new Intent(Intent.ACTION_SENDTO,
				Uri.fromParts("mailto", "info@domain.com", null));
		List<ResolveInfo> activities = mainActivity.getPackageManager()
				.queryIntentActivities(i, 0);

		for (ResolveInfo ri : activities) {
			Intent target = new Intent(source);
			target.setPackage(ri.activityInfo.packageName);
			intents.add(target);
		}

		if (!intents.isEmpty()) {
			// remove(0) takes the first package added, because Stack is also a list that keeps
			// insertion order.
			Intent chooserIntent = Intent.createChooser(intents.remove(0),
					chooserTitle);
			chooserIntent
					.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							intents.toArray(new Parcelable[intents.size()]));
			return chooserIntent;
		} else {
			return Intent.createChooser(source, chooserTitle);
		}
	}

	/**
	 * Spinner adapter that draws each vehicle with its picture. It keeps references to the lists
	 * it was given, so index i of vehid and pic_bmp must describe the same vehicle.
	 */
	public class MyAdapter extends ArrayAdapter<String> {

		ArrayList<String> vehid = new ArrayList<String>();

		ArrayList<Bitmap> pic_bmp = new ArrayList<Bitmap>();

		public MyAdapter(Context ctx, int txtViewResourceId,
				ArrayList<String> vehid, ArrayList<Bitmap> pic_bmp) {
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
		 * Inflates a fresh row on every call and ignores convertView; a null bitmap leaves the
		 * layout's default image in place.
		 */
		public View getCustomView(int position, View convertView,
				ViewGroup parent) {
			View mySpinner = mainActivity.getLayoutInflater().inflate(
					R.layout.custom_active_veh_spinner, parent, false);
			TextView main_text = (TextView) mySpinner
					.findViewById(R.id.textViewActiveVeh);

			main_text.setText(vehid.get(position));
			ImageView pic = (ImageView) mySpinner
					.findViewById(R.id.imageViewPic);
			if(pic_bmp.get(position)!=null){
				Bitmap temp = pic_bmp.get(position);
				if(temp!=null){
				pic.setImageBitmap(temp);
				pic.setScaleType(ScaleType.CENTER_INSIDE);
				pic.setAdjustViewBounds(true);
				}
			}

			return mySpinner;
		}

		/**
		 * Same as getCustomView but with the dropdown row layout, used for the rows of the open
		 * list.
		 */
		public View getCustomDropdownView(int position, View convertView,
				ViewGroup parent) {
			View mySpinner = mainActivity.getLayoutInflater().inflate(
					R.layout.custom_active_veh_spinner_dropdown, parent, false);
			TextView main_text = (TextView) mySpinner
					.findViewById(R.id.textViewActiveVeh);

			main_text.setText(vehid.get(position));
			ImageView pic = (ImageView) mySpinner
					.findViewById(R.id.imageViewPic);
			if(pic_bmp.get(position)!=null){
				Bitmap temp = pic_bmp.get(position);
				if(temp!=null){
				pic.setImageBitmap(temp);
				pic.setScaleType(ScaleType.CENTER_INSIDE);
				pic.setAdjustViewBounds(true);
				}
			}

			return mySpinner;
		}

	}

}
