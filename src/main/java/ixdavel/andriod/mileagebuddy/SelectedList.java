/*
 * Lists trip records handed over in the launching intent and lets the user open, edit or delete
 * any of them. onCreate reads the distance and currency choices from shared preferences and hides
 * the active-vehicle widgets of the shared layout. populateList then turns each record into
 * display strings held in parallel lists, which LogListAdapter draws row by row. Each row keeps
 * its database row id as the tag of its arrival-location view. A tap looks that id up and opens
 * ViewRecord, and a long press opens AlertDialogFragment, which looks the record up again and
 * starts MainActivity with a go-to value.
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
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SelectedList extends AppCompatActivity {
    private Activity mainActivity;
    /**
     * Scratch values overwritten for every record in populateList.
     */
    private int day, month, year;
    private RecordList aRL;
    private Record aRec;
    private DecimalFormatSymbols dfs;
    private DecimalFormat df;
    private DecimalFormat dfCost;
    private DatabaseInterface dbInter;
    ListView list;
    private String dist_unt;
    private String curr_unt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        dbInter = new DatabaseInterface(mainActivity);
        // The decimal separator is forced to '.', so every formatted number uses a dot whatever
        // the locale's own separator is.
        dfs = DecimalFormatSymbols.getInstance();
        dfs.setDecimalSeparator('.');
        // Up to two decimals with trailing zeros dropped: 50.5 prints as "50.5" and 50.0 as "50".
        df = new DecimalFormat("0.##", dfs);
        // Always exactly two decimals: 12.5 prints as "12.50".
        dfCost = new DecimalFormat("0.00", dfs);
        SharedPreferences SPObj_set = mainActivity.getSharedPreferences(getString(R.string.SPSettings), 0);
        String dist = SPObj_set.getString(getString(R.string.SPCDist), getString(R.string.miles));
        curr_unt = SPObj_set.getString(getString(R.string.SPCCurr), getString(R.string.usd));
        // Any stored distance setting other than the kilometers string, including the miles
        // default, falls back to the miles abbreviation.
        if (dist.equals(getString(R.string.kilometers))) {
            dist_unt = getString(R.string.kms);
        } else {
            dist_unt = getString(R.string.mi);
        }
        setContentView(R.layout.list_view);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(getString(R.string.search_result));
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        // The list layout carries the active-vehicle views, which mean nothing for a search
        // result, so they are removed from the layout.
        TextView tvAct = (TextView) findViewById(R.id.textViewActVeh);
        tvAct.setVisibility(View.GONE);
        ImageView actPic = (ImageView) findViewById(R.id.imageViewPic);
        actPic.setVisibility(View.GONE);
        Spinner sp_act_veh = (Spinner) findViewById(R.id.spinnerActiveVeh);
        sp_act_veh.setVisibility(View.GONE);
        list = (ListView) findViewById(android.R.id.list);
        populateList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds eight parallel lists, one entry per record in the same order, so that a single
     * position indexes the same record in all of them.
     */
    private void populateList() {
        ArrayList<Integer> id = new ArrayList<>();
        ArrayList<String> depDate = new ArrayList<>();
        ArrayList<String> depLoc = new ArrayList<>();
        ArrayList<String> arrLoc = new ArrayList<>();
        ArrayList<String> type = new ArrayList<>();
        ArrayList<String> dist = new ArrayList<>();
        ArrayList<String> depOdo = new ArrayList<>();
        ArrayList<String> taxDed = new ArrayList<>();
        Bundle b = mainActivity.getIntent().getExtras();
        // Requires the intent extras to hold a RecordList under the BundleRL key.
        aRL = b.getParcelable(getString(R.string.BundleRL));
        String searchDate;
        float temp_odo, dst;
        Calendar cal;
        int size = aRL.size();
        for (int i = 0; i < size; i++) {
            aRec = new Record();
            aRec = aRL.get(i);
            day = aRec.getDate();
            month = aRec.getMonth();
            year = aRec.getYear();
            cal = Calendar.getInstance();
            // The calendar gets the stored year before the two-digit correction below, so that
            // correction changes only the printed year: 24 prints as 2024.
            cal.set(year, month, day);
            if (year < 100) {
                year += 2000;
            }
            searchDate = String.valueOf(day) + "-" + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + String.valueOf(year);
            temp_odo = aRec.getDepOdo();
            depDate.add(searchDate);
            depLoc.add(aRec.getDepLoc());
            // Arrival text appears only after a non-empty departure. A departure with no arrival
            // shows "-" plus the not-applicable string, and an empty departure shows nothing.
            if (!aRec.getDepLoc().isEmpty() && !aRec.getDepLoc().equals("")) {
                if (!aRec.getArrLoc().isEmpty() && !aRec.getArrLoc().equals("")) {
                    arrLoc.add("-" + aRec.getArrLoc());
                } else {
                    arrLoc.add("-" + getString(R.string.not_applicable));
                }
            } else {
                arrLoc.add("");
            }
            type.add(aRec.getType());
            // A trip whose arrival odometer is not above its departure reading shows as in
            // progress. Departure 1200 and arrival 1250.5 prints "(+50.5) " followed by the
            // distance unit.
            dst = aRec.getArrOdo() - aRec.getDepOdo();
            if (dst <= 0) {
                dist.add(getString(R.string.in_progress));
            } else {
                dist.add(("(+" + df.format(dst) + ") " + dist_unt));
            }
            depOdo.add(df.format(temp_odo));
            // A zero deduction leaves the cell blank. Otherwise 12.5 prints as "12.50" followed by
            // the currency setting.
            if (aRec.getTaxDed() == 0f) {
                taxDed.add("");
            } else {
                taxDed.add(dfCost.format(aRec.getTaxDed()) + " " + curr_unt);
            }
            id.add(aRec.getRowID());
        }//end for()
        LogListAdapter lla = new LogListAdapter(mainActivity, R.layout.list_item, depDate, depLoc, arrLoc, type, dist, depOdo, taxDed, id);
        list.setAdapter(lla);

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
                v.setHapticFeedbackEnabled(true);
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                TextView tvArrLoc = (TextView) v.findViewById(R.id.textViewArrLoc);
                // Reads back the row id that getView stored as this view's tag.
                int id = (Integer) tvArrLoc.getTag();
                DialogFragment newAlert = new AlertDialogFragment();
                Bundle args = new Bundle();
                // AlertDialogFragment reads this "id" key in onCreateDialog.
                args.putInt("id", id);
                newAlert.setArguments(args);
                newAlert.show(getSupportFragmentManager().beginTransaction(), "menu alert");
                return true;
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TextView tvArrLoc = (TextView) v.findViewById(R.id.textViewArrLoc);
                int rowId = (Integer) tvArrLoc.getTag();
                // Re-reads the record from the database by row id rather than reusing the
                // passed-in list. It opens ViewRecord only when a row is found, and the cursor is
                // closed on both paths.
                Cursor c = dbInter.findRecord(rowId);
                if (c != null && c.getCount() > 0) {
                    aRL = new RecordList();
                    aRL = dbInter.getRecordList(c);
                    c.close();
                    dbInter.close();
                    Bundle theBundle = new Bundle();
                    theBundle.putParcelable(getString(R.string.BundleRL), aRL);
                    Intent i = new Intent(mainActivity, ViewRecord.class);
                    i.putExtras(theBundle);
                    mainActivity.startActivity(i);
                } else if (c != null) {
                    c.close();
                }
            }
        });
    }

    /**
     * Draws one row per position from the parallel lists given by populateList.
     */
    private class LogListAdapter extends ArrayAdapter<String> {
        private ArrayList<String> depDate;
        private ArrayList<String> depLoc;
        private ArrayList<String> arrLoc;
        private ArrayList<String> type;
        private ArrayList<String> dist;
        private ArrayList<String> depOdo;
        private ArrayList<String> taxDed;
        private ArrayList<Integer> id;
        private LayoutInflater myInflator;

        public LogListAdapter(Context ctx, int rowView, ArrayList<String> depDate, ArrayList<String> depLoc, ArrayList<String> arrLoc, ArrayList<String> type, ArrayList<String> dist, ArrayList<String> depOdo, ArrayList<String> taxDed, ArrayList<Integer> id) {
            // Passing depDate to the superclass makes the row count its size, so every other list
            // must be at least as long.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Inflates a fresh row on each call and fills every field from the lists at the same
            // position.
            view = myInflator.inflate(R.layout.list_item, null);
            TextView tvDate = (TextView) view.findViewById(R.id.textViewDate);
            tvDate.setText(depDate.get(position));
            TextView tvDepLoc = (TextView) view.findViewById(R.id.textViewDepLoc);
            TextView tvArrLoc = (TextView) view.findViewById(R.id.textViewArrLoc);
            tvDepLoc.setText(depLoc.get(position));
            tvArrLoc.setText(arrLoc.get(position));
            // Stores the row id here so the item click and long-click listeners can recover the
            // record without keeping the list positions.
            tvArrLoc.setTag(id.get(position));
            TextView tvType = (TextView) view.findViewById(R.id.textViewType);
            tvType.setText(type.get(position));
            TextView tvDist = (TextView) view.findViewById(R.id.textViewDist);
            tvDist.setText(dist.get(position));
            TextView tvTaxDed = (TextView) view.findViewById(R.id.textViewTaxDed);
            tvTaxDed.setText(taxDed.get(position));
            ImageView iv = (ImageView) view.findViewById(R.id.imageViewServiceIcon);
            iv.setImageResource(R.drawable.ic_trip);
            return view;
        }
    }//end of LogListAdapter

    /**
     * The menu dialog raised by a long press. It needs its host activity to be a SelectedList and
     * its arguments to hold the row id under "id".
     */
    public static class AlertDialogFragment extends DialogFragment {
        private int id = 0;

        CharSequence[] menu;

        @Override
        public Dialog onCreateDialog(Bundle b) {
            id = getArguments().getInt("id");
            final SelectedList mainActivity = (SelectedList) getActivity();
            menu = new CharSequence[] {mainActivity.getString(R.string.edit), mainActivity.getString(R.string.menu_opt_del)};
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(getString(R.string.menu_title));
            builder.setItems(menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Looks the record up again for either menu choice and shows the
                    // selection-error toast if it is not found.
                    Cursor c = mainActivity.dbInter.findRecord(id);
                    if (c != null && c.getCount() > 0) {
                        mainActivity.aRL = new RecordList();
                        mainActivity.aRL = mainActivity.dbInter.getRecordList(c);
                        c.close();
                        mainActivity.dbInter.close();
                        Intent i = new Intent(mainActivity, MainActivity.class);
                        Bundle theBundle = new Bundle();
                        theBundle.putParcelable(getString(R.string.BundleRL), mainActivity.aRL);
                        // Menu index 0 (edit) passes go-to value 1 and index 1 (delete) passes 2.
                        // Both start MainActivity with the record list in the same bundle.
                        switch (which) {
                            case (0):
                                theBundle.putInt(getString(R.string.BundleGoTo), 1);
                                i.putExtras(theBundle);
                                startActivity(i);
                                break;
                            case (1):
                                theBundle.putInt(getString(R.string.BundleGoTo), 2);
                                i.putExtras(theBundle);
                                startActivity(i);
                                break;
                            // Shows the default message for any index other than the two menu
                            // entries.
                            default:
                                Toast dmsg = Toast.makeText(mainActivity, getString(R.string.def_msg), Toast.LENGTH_LONG);
                                dmsg.show();
                        }//end case
                    } else {
                        if (c != null) {
                            c.close();
                        }
                        Toast emsg = Toast.makeText(mainActivity, getString(R.string.rec_sel_err), Toast.LENGTH_LONG);
                        emsg.show();
                    }
                }//end onclick
            });//end dialog interface
            return builder.create();
        }
    }
}
