/*
 * Adds, edits, or shows and deletes one trip schedule, which is a trip type, a set of weekdays and
 * a from/to time of day. onCreate first fills the type spinner from the database. When the intent
 * carries a row id of zero or more, it then loads that row and a mode into gto: 0 adds, 1 edits,
 * and 2 shows the row read-only with a delete action, going by saveRec and the menu code. The
 * nested time picker writes each picked time back into the shared fields from_time, to_time,
 * ed_from and ed_to. The menu's save item calls saveRec, which validates the input, checks for
 * overlaps, writes or deletes through DatabaseInterface and then closes the screen.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Calendar;

public class AddSchedule extends AppCompatActivity {

    /**
     * Holds this activity and is used as the Context for strings, the database helper and toasts.
     */
    Activity mainActivity;
    /**
     * Trip type names in spinner order. The adapter wraps this list, and saveRec reads the chosen
     * type from it by type_pos, so the two must stay in step.
     */
    ArrayList<String> types;

    DatabaseInterface dbInter;
    EditText ed_from, ed_to;
    ToggleButton mon, tue, wed, thu, fri, sat, sun;

    /**
     * Spinner position of the chosen type, used as an index into types.
     */
    int type_pos;
    /**
     * Mode flag. It stays 0 (add) unless the intent carries a row id of zero or more, in which
     * case it is read from the intent.
     */
    int gto = 0;
    /**
     * Row id passed to the get, overlap, update and delete calls. It stays 0 when the intent has
     * no such extra.
     */
    int id = 0;

    /**
     * Times in milliseconds. Each stays 0 until a time is picked, loaded from the row or restored,
     * and saveRec treats 0 as not set.
     */
    long from_time, to_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_schedule);

        mainActivity = this;
        dbInter = new DatabaseInterface(mainActivity);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle(getString(R.string.add_schedule));

        Spinner sp_type = (Spinner)findViewById(R.id.spinnerType);
        ed_to = (EditText)findViewById(R.id.editTextToDate);
        ImageView iv_to = (ImageView)findViewById(R.id.imageViewCalTo);
        ed_from = (EditText)findViewById(R.id.editTextFromDate);
        ImageView iv_from = (ImageView)findViewById(R.id.imageViewCalFrom);

        mon = (ToggleButton)findViewById(R.id.toggleButtonMon);
        tue = (ToggleButton)findViewById(R.id.toggleButtonTue);
        wed = (ToggleButton)findViewById(R.id.toggleButtonWed);
        thu = (ToggleButton)findViewById(R.id.toggleButtonThu);
        fri = (ToggleButton)findViewById(R.id.toggleButtonFri);
        sat = (ToggleButton)findViewById(R.id.toggleButtonSat);
        sun = (ToggleButton)findViewById(R.id.toggleButtonSun);

        // Must run before the adapter is built, because the adapter wraps the types list.
        populateTypes();

        //Populate Spinner
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mainActivity, R.layout.custom_spinner, types);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_type.setAdapter(spinnerAdapter);

        // Populate with current values
        Bundle b = mainActivity.getIntent().getExtras();
        // The row is loaded only when the extra is present. An id below zero leaves the form empty
        // in add mode.
        if (b != null && b.containsKey(mainActivity.getString(R.string.BundleAddSchedule))) {
            id = b.getInt(mainActivity.getString(R.string.BundleAddSchedule));
            if (id >= 0) {
                // The mode is read only in this branch, so without a loaded row gto stays at 0.
                gto = b.getInt(mainActivity.getString(R.string.BundleAddScheduleEditDel));

                Cursor c = dbInter.getSchedRow(id);
                if (c.moveToFirst()) {
                    // Column 1 holds the type name, and indexOf finds its spinner position.
                    type_pos = types.indexOf(c.getString(1));
                    sp_type.setSelection(type_pos);

                    // Column 2 holds the comma-separated list that saveRec builds. Each toggle is
                    // checked if its day constant appears anywhere in that list.
                    String days = c.getString(2);
                    if (days.contains(mainActivity.getString(R.string.mon_const))) mon.setChecked(true);
                    if (days.contains(mainActivity.getString(R.string.tue_const))) tue.setChecked(true);
                    if (days.contains(mainActivity.getString(R.string.wed_const))) wed.setChecked(true);
                    if (days.contains(mainActivity.getString(R.string.thu_const))) thu.setChecked(true);
                    if (days.contains(mainActivity.getString(R.string.fri_const))) fri.setChecked(true);
                    if (days.contains(mainActivity.getString(R.string.sat_const))) sat.setChecked(true);
                    if (days.contains(mainActivity.getString(R.string.sun_const))) sun.setChecked(true);

                    // Columns 3 and 4 hold the stored from and to times in milliseconds.
                    from_time = c.getLong(3);
                    to_time = c.getLong(4);
                    String am_pm;
                    Calendar cal = Calendar.getInstance();

                    // Set From Time
                    cal.setTimeInMillis(from_time);
                    // Chooses the localized am or pm string from the AM_PM field of the stored
                    // time.
                    if (cal.get(Calendar.AM_PM) == Calendar.AM) am_pm = mainActivity.getString(R.string.am);
                    else am_pm = mainActivity.getString(R.string.pm);

                    // HOUR runs 0 to 11 and 0 is shown as 12. "%2s" plus the replace pads the minute
                    // to two digits. For example 14:05 becomes "2:05" followed by the pm string.
                    ed_from.setText(String.valueOf(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)) + ":" + String.format("%2s",String.valueOf(cal.get(Calendar.MINUTE))).replace(' ','0') + " " + am_pm);

                    // Set To Time
                    cal.setTimeInMillis(to_time);
                    if (cal.get(Calendar.AM_PM) == Calendar.AM) am_pm = mainActivity.getString(R.string.am);
                    else am_pm = mainActivity.getString(R.string.pm);

                    // Uses the same 12-hour formatting as the from time. For example, a to time at
                    // 00:07 has HOUR 0, so it is shown as "12:07" followed by the am string.
                    ed_to.setText(String.valueOf(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)) + ":" + String.format("%2s",String.valueOf(cal.get(Calendar.MINUTE))).replace(' ','0') + " " + am_pm);

                    //If View, disable editing
                    if (gto == 2) {
                        // Toggles are made unclickable rather than disabled, so their checked
                        // state stays visible. The save menu item still works here and acts as
                        // delete.
                        sp_type.setEnabled(false);
                        ed_to.setEnabled(false);
                        iv_to.setEnabled(false);
                        ed_from.setEnabled(false);
                        iv_from.setEnabled(false);
                        mon.setClickable(false);
                        tue.setClickable(false);
                        wed.setClickable(false);
                        thu.setClickable(false);
                        fri.setClickable(false);
                        sat.setClickable(false);
                        sun.setClickable(false);
                    }
                }
                // Closed whether or not a row was found.
                c.close();
            }
        }

        // A rotation keeps the times picked so far, as their fields keep their text.
        if (savedInstanceState != null) {
            // Runs after the database load, so times picked before a rotation are not overwritten
            // by the stored row.
            from_time = savedInstanceState.getLong("from_time");
            to_time = savedInstanceState.getLong("to_time");
        }

        sp_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selection is read from the adapter, as a spinner restored after a rotation
                // reports it before it has a child view. An empty label, such as the placeholder
                // added when there are no types, leaves type_pos unchanged.
                String sel_type = parent.getItemAtPosition(position).toString();
                // parent.getItemAtPosition returns the adapter's String, so the null test only
                // guards against an odd adapter.
                if (sel_type != null && !sel_type.equals("")) {
                    type_pos = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The icon and the text field of each end open the same picker. The title passed in is
        // what tells onTimeSet which end to set.
        iv_from.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TimePickerFragment newFragment = TimePickerFragment.newInstance(mainActivity.getString(R.string.from));
                newFragment.show(getSupportFragmentManager(), "time pick");
            }
        });
        ed_from.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TimePickerFragment newFragment = TimePickerFragment.newInstance(mainActivity.getString(R.string.from));
                newFragment.show(getSupportFragmentManager(), "time pick");            }
        });
        iv_to.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TimePickerFragment newFragment = TimePickerFragment.newInstance(mainActivity.getString(R.string.to));
                newFragment.show(getSupportFragmentManager(), "time pick");
            }
        });
        ed_to.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TimePickerFragment newFragment = TimePickerFragment.newInstance(mainActivity.getString(R.string.to));
                newFragment.show(getSupportFragmentManager(), "time pick");
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate when the activity is re-created.
        outState.putLong("from_time", from_time);
        outState.putLong("to_time", to_time);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.form_menu, menu);

        // In view mode the save item becomes delete, and saveRec deletes when gto is 2.
        // Activity.getDrawable(int) exists only from Lollipop, so older versions go through
        // Resources.
        if (gto == 2) {
            //Change Icon from Save to Delete
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                menu.findItem(R.id.action_save).setIcon(mainActivity.getDrawable(R.drawable.ic_delete));
            } else {
                menu.findItem(R.id.action_save).setIcon(getResources().getDrawable(R.drawable.ic_delete));
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id shadows the schedule id field and holds the menu item id.
        int id = item.getItemId();

        // Home goes back and save runs saveRec. Both cases still fall through to the superclass
        // call.
        if (id == android.R.id.home)
            onBackPressed();
        else if (id == R.id.action_save) {
            saveRec();
        }

        return super.onOptionsItemSelected(item);
    }

    private void populateTypes() {
        // Column 0 holds the type names, which are added in cursor order.
        Cursor c = dbInter.getTripTypes();
        types = new ArrayList<String>();
        if (c.moveToFirst()) {
            do {
                types.add(c.getString(0));
            } while (c.moveToNext());
        } else {
            // When there are no types, an empty placeholder keeps the spinner non-empty and lets
            // types.get(0) succeed.
            types.add("");
        }
        c.close();
    }

    private void saveRec() {
        // Gto 0 adds and 1 updates, both after validation. Any other value deletes the row without
        // any checks.
        if (gto == 0 || gto == 1) {
            String type = types.get(type_pos);
            String days = "";

            // The first day assigns rather than appends. Since days starts empty, the result is
            // the same.
            if (mon.isChecked()) days = mainActivity.getString(R.string.mon_const) + ", ";
            if (tue.isChecked()) days += mainActivity.getString(R.string.tue_const) + ", ";
            if (wed.isChecked()) days += mainActivity.getString(R.string.wed_const) + ", ";
            if (thu.isChecked()) days += mainActivity.getString(R.string.thu_const) + ", ";
            if (fri.isChecked()) days += mainActivity.getString(R.string.fri_const) + ", ";
            if (sat.isChecked()) days += mainActivity.getString(R.string.sat_const) + ", ";
            if (sun.isChecked()) days += mainActivity.getString(R.string.sun_const) + ", ";

            //Remove extra ',' added at end of Days
            if (days != null && !days.isEmpty()) days = days.substring(0, days.length() - 2);

            // No day toggle is checked.
            if (days.isEmpty()) {
                Toast.makeText(mainActivity, mainActivity.getString(R.string.no_days_err), Toast.LENGTH_LONG).show();
                return;
            }

            // A time picked here falls on 1 February 1970, at least 31 days minus the zone offset
            // after the epoch, so it is never 0. A value of 0 therefore means that end was never
            // picked, loaded or restored.
            if (from_time == 0 || to_time == 0) {
                Toast.makeText(mainActivity, mainActivity.getString(R.string.no_time_err), Toast.LENGTH_LONG).show();
                return;
            }

            // Picked times share one date, so this compares times of day. Equal from and to times
            // pass this check.
            if (from_time > to_time) {
                Toast.makeText(mainActivity, mainActivity.getString(R.string.from_time_greater_err), Toast.LENGTH_LONG).show();
                return;
            }

            // Returns the type of a clashing schedule, or null or empty when there is none, and
            // the non-empty case stops the save. The row id is passed along with the days and
            // times.
            String overlapping_type = dbInter.checkOverlappingSched(days, from_time, to_time, id);

            if (overlapping_type != null && !overlapping_type.isEmpty()) {
                Toast.makeText(mainActivity, mainActivity.getString(R.string.day_time_combi_exists) + overlapping_type, Toast.LENGTH_LONG).show();
                return;
            }

            if (gto == 0) {
                // AddSched reports failure as -1. On success, an analytics event is also sent
                // through the application class.
                if (dbInter.addSched(type, days, from_time, to_time) == -1) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.err_add_sched), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.add_sched), Toast.LENGTH_LONG).show();
                    ((MileageBuddyApplication)mainActivity.getApplication()).sendEvent(getString(R.string.sched_added),getString(R.string.event_click));
                }
            } else if (gto == 1) {
                // The result is checked as a row count, and zero or less is reported as an error.
                int i = dbInter.updSched(id, type, days, from_time, to_time);
                if (i <= 0) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.err_upd_sched), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.upd_sched), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            //For Delete
            int i = dbInter.delSched(id);
            // Same row-count check as the update.
            if (i <= 0) {
                Toast.makeText(mainActivity, mainActivity.getString(R.string.err_del_sched), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mainActivity, mainActivity.getString(R.string.del_sched), Toast.LENGTH_LONG).show();
            }
        }
        // Runs after every add, update or delete attempt, whether it succeeded or failed.
        // Validation failures return earlier and keep the form open with its input.
        finish();
    }

    /**
     * Static, so the framework can re-create it after a rotation. It writes through getActivity()
     * into the activity's fields: the time fields and from_time/to_time. Its title comes in its
     * arguments.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        /**
         * Filled from the arguments in onCreateDialog and compared in onTimeSet to decide which
         * end the picked time sets.
         */
        String title;

        /** A TimePickerFragment whose title comes in its arguments, so the framework can make it again after a turn. */
        static TimePickerFragment newInstance(String title) {
            TimePickerFragment f = new TimePickerFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog (Bundle savedInstanceState) {
            // Read before the dialog is built, so onTimeSet, which runs later, has the title,
            // including after the fragment is re-created.
            title = getArguments().getString("title");
            final Calendar c = Calendar.getInstance();
            // The picker opens at the current time of day, not at the time already in the field.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            TimePickerDialog tpd = new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
            tpd.setTitle(title);
            return tpd;
        }

        public void onTimeSet (TimePicker view, int hourOfDay, int minute) {
            // Casts the host, so this fragment works only inside AddSchedule.
            AddSchedule mainActivity = (AddSchedule) getActivity();
            Calendar cal = Calendar.getInstance();
            //Uses any date post epoch
            cal.set(Calendar.DAY_OF_MONTH,1);
            cal.set(Calendar.MONTH, Calendar.FEBRUARY);
            cal.set(Calendar.YEAR, 1970);
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            // Whole minutes, so that equal picks give equal times for the overlap check.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            String am_pm;
            // Chooses the localized am or pm string for the picked hour.
            if (cal.get(Calendar.AM_PM) == Calendar.AM) am_pm = mainActivity.getString(R.string.am);
            else am_pm = mainActivity.getString(R.string.pm);
            // A title equal to the from string sets the from end, and any other title sets the to
            // end.
            if (title.equals(mainActivity.getString(R.string.from))) {
                // For example, a pick of 21:30 gives HOUR 9 and MINUTE 30, so the field shows
                // "9:30" followed by the pm string.
                mainActivity.ed_from.setText(String.valueOf(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)) + ":" + String.format("%2s",String.valueOf(cal.get(Calendar.MINUTE))).replace(' ','0') + " " + am_pm);
                mainActivity.from_time = cal.getTimeInMillis();
            } else {
                mainActivity.ed_to.setText(String.valueOf(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)) + ":" + String.format("%2s",String.valueOf(cal.get(Calendar.MINUTE))).replace(' ','0') + " " + am_pm);
                // The to end is set the same way, and saveRec later reads both times.
                mainActivity.to_time = cal.getTimeInMillis();
            }
        }
    }

}
