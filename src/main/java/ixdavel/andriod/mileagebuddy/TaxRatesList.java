/*
 * Shows each trip type with an editable deduction rate and lets the user add, rename, delete and
 * save types. On every resume, and after each successful dialog action, populateListView reloads
 * names and rates from the database into the parallel lists type and main_rate. It then rebuilds
 * one row per entry in ll_main. Typing in a rate field writes into main_rate at that row's index,
 * and the save action passes the filtered lists to updateRates before closing the screen. The
 * nested dialog fragment calls back into this activity's dbInter, populateListView and
 * getRidOfKeyboard, so it relies on being shown from this activity.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class TaxRatesList extends AppCompatActivity {
    private Activity mainActivity;

    /**
     * Parallel lists: the name at index i in type belongs with the rate at index i in main_rate.
     * Both are replaced whole on every reload, so rate edits not yet saved are lost then.
     */
    ArrayList<String> type;
    ArrayList<Float> main_rate;

    /**
     * Count of rows read in the last reload; it is reset to zero before each read.
     */
    private int taskCount=0;

    private DatabaseInterface dbInter;
    LinearLayout ll_main;
    ListView taxList;
    /**
     * Refers to the rate field of the last row built, and stays null while no row has been built;
     * getRidOfKeyboard uses it only for its window token.
     */
    EditText etRates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity=this;
        setContentView(R.layout.tax_rates);

        // Created here, before the first onResume, which reads trip types through it.
        dbInter=new DatabaseInterface(mainActivity);

        ActionBar ab=getSupportActionBar();
        ab.setTitle(mainActivity.getString(R.string.tax_deduction_rate));
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        // Container that populateListView empties and refills; it must be found here, before the
        // first onResume.
        ll_main=(LinearLayout)findViewById(R.id.taxRatesLayout);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloading on each resume keeps the rows in step with the database, at the cost of
        // dropping any rate typed but not saved.
        populateListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tax_rates_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow behaves like Back, so nothing is written.
        if(id==android.R.id.home)
        {
            onBackPressed();
        }else if(id==R.id.action_add){
            // No arguments are set, so the dialog opens in add mode.
            AddCustomDialogFragment acdf=new AddCustomDialogFragment();
            acdf.show(getSupportFragmentManager().beginTransaction(), "add custom");
        }else if(id==R.id.action_save){
            ArrayList<String> types=new ArrayList<String>();
            ArrayList<Float> rates=new ArrayList<Float>();
            // Keeps only rows with a non-empty name that is not the placeholder string for adding
            // a custom type, and with a non-null rate. Pairs stay aligned because both output
            // lists are appended together.
            for(int i=0;i<type.size();i++){
                if(type.get(i)!=null && !type.get(i).equals("") && !type.get(i).equals(getString(R.string.add_custom_type)) && main_rate.get(i)!=null && !main_rate.get(i).equals("")){
                    types.add(type.get(i));
                    rates.add(main_rate.get(i));
                }
            }
            // Writes the filtered pairs, hides the keyboard, and only then closes the screen.
            dbInter.updateRates(types, rates);
            getRidOfKeyboard();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void populateListView(){
        // Fresh lists, an emptied container and a zeroed count, so a reload never duplicates rows.
        type=new ArrayList<String>();
        main_rate=new ArrayList<Float>();
        ll_main.removeAllViews();
        taskCount=0;
        // Column 0 of each cursor row is read as the type name and column 1 as its rate. An empty
        // cursor leaves both lists empty, and no rows are built.
        Cursor c=dbInter.getTripTypes();
        if (c.moveToFirst()) {
            do {
                type.add(c.getString(0));
                main_rate.add(c.getFloat(1));
                taskCount++;
            }while(c.moveToNext());
        }
        // Closed before the views are built, since only the copied lists are used afterwards.
        c.close();
        for(int i=0;i<type.size();i++){
            // Final copy of the index for the listeners below, which tie each field to its
            // position in main_rate.
            final int j = i;
            final TextView typ = new TextView(mainActivity);
            EditText ed=new EditText(mainActivity);
            etRates=ed;
            RelativeLayout rl_child=new RelativeLayout(mainActivity);
            // getColor with a theme argument exists from API 23 (M) on; older releases use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                typ.setTextColor(mainActivity.getResources().getColor(R.color.offWhite,null));
            } else {
                typ.setTextColor(mainActivity.getResources().getColor(R.color.offWhite));
            }
            typ.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            final String tName=type.get(i);
            typ.setText(tName);
            // The label sits at the left of the row and is 25 dp tall; at density 2.0
            // getPixelsFromDips turns that into 50 px.
            RelativeLayout.LayoutParams typ_lp=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getPixelsFromDips(25));
            typ_lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            typ.setLayoutParams(typ_lp);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                ed.setTextColor(mainActivity.getResources().getColor(R.color.text_primary,null));
            }else{
                ed.setTextColor(mainActivity.getResources().getColor(R.color.text_primary));
            }
            ed.setTextSize(TypedValue.COMPLEX_UNIT_SP ,18);
            ed.setGravity(Gravity.CENTER_HORIZONTAL);
            ed.setPadding(0, 0, 0, getPixelsFromDips(6));
            // Numeric keyboard with a decimal point. The field starts with String.valueOf of the
            // stored rate, so 0.5f appears as "0.5".
            ed.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            ed.setImeOptions(EditorInfo.IME_ACTION_DONE);
            ed.setText(String.valueOf(main_rate.get(i)));
            // The rate field is 45 dp wide and 25 dp tall, at the right edge of the row.
            RelativeLayout.LayoutParams ed_lp=new RelativeLayout.LayoutParams(getPixelsFromDips(45), getPixelsFromDips(25));
            ed_lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ed_lp.addRule(RelativeLayout.ALIGN_BOTTOM, typ.getId());
            ed.setLayoutParams(ed_lp);

            LinearLayout.LayoutParams rl_child_lp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Side margins of 17 dp and a 15 dp top gap separate the rows.
            rl_child_lp.setMargins(getPixelsFromDips(17), getPixelsFromDips(15), getPixelsFromDips(17), 0);
            rl_child.setLayoutParams(rl_child_lp);

            rl_child.addView(typ);
            rl_child.addView(ed);
            ll_main.addView(rl_child);

            // keep the edited rate in sync with its row
            ed.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only text that parses as a number updates the list, so a partly typed or
                    // cleared field keeps the last valid rate. Deleting back from "0.54" stores
                    // 0.5, then 0.0 for "0." and for "0". The empty text stores nothing, so 0.0
                    // remains.
                    if(isNumber(s.toString())){
                        main_rate.set(j, Float.valueOf(s.toString()));
                    }
                }
            });

            // A long press on a name opens the dialog in edit mode for the label's current text.
            typ.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    v.setHapticFeedbackEnabled(true);
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    String tName = typ.getText().toString();
                    AddCustomDialogFragment acdf = new AddCustomDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("oldTypeName", tName);
                    acdf.setArguments(args);
                    acdf.show(getSupportFragmentManager().beginTransaction(), "edit type");
                    // Returning false reports the long click as not consumed.
                    return false;
                }
            });
        }
    }

    /**
     * Accepts any text Double.parseDouble accepts, which is the same grammar Float.valueOf uses,
     * so a true result means the later Float.valueOf call will not throw. Empty text, null and any
     * other exception all give false.
     */
    private boolean isNumber(String value){
        boolean parsed = false;
        try {
            Double.parseDouble(value);
            parsed = true;
        } catch(Exception e) {
            parsed = false;
        }
        return parsed;
    }

    /**
     * Hides the soft keyboard through the window of etRates. When no row exists, etRates is null,
     * and the resulting exception is caught and printed, so callers still carry on.
     */
    private void getRidOfKeyboard(){
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etRates.getWindowToken(),0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is in dp and the result is in pixels, rounded to the nearest
     * pixel. For example, 25 dp at density 2.0 gives 25 * 2.0 + 0.5 = 50.5, which becomes 50 px.
     */
    public int getPixelsFromDips(float dps) {
        // Get the screen's density scale
        final float scale = mainActivity.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dps * scale + 0.5f);
    }

    /**
     * Dialog for adding a trip type, or for editing and deleting one. A non-empty oldTypeName,
     * given in the arguments, selects the edit and delete mode. Static, so the framework can
     * re-create it after a rotation; it reaches the screen through getActivity().
     */
    public static class AddCustomDialogFragment extends DialogFragment{

        /**
         * Empty means add mode; onCreateDialog replaces it from the arguments when they are
         * present.
         */
        String oldTypeName="";

        /**
         * A public no-argument constructor lets the framework re-create the fragment, so state
         * travels only in the arguments Bundle.
         */
        public AddCustomDialogFragment(){

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The cast assumes the host is TaxRatesList, because the button handlers use its
            // database interface and reload method.
            final TaxRatesList mainActivity = (TaxRatesList) getActivity();
            if(getArguments()!=null) oldTypeName=getArguments().getString("oldTypeName");
            // Inflate the layout
            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            // Inflated without a parent because the AlertDialog supplies the container through
            // setView.
            View v = inflater.inflate(R.layout.add_custom_task, null);
            final EditText ed_add_custom = (EditText) v
                    .findViewById(R.id.EditTextAddCustom);
            TextInputLayout tILTaskName=(TextInputLayout)v.findViewById(R.id.input_layout_custom);
            tILTaskName.setHint(getString(R.string.edit_trip_type_hint));

            // Create dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setView(v);

            // strip new lines and commas from the type name
            ed_add_custom.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Walks backward from the end so that deleting a newline does not shift
                    // characters not yet checked. Each removal edits the Editable in place, which
                    // runs this watcher again on the shorter text.
                    for(int i=s.length();i>0;i--){
                        if(s.subSequence(i-1, i).toString().equals("\n")){
                            s.replace(i-1, i, "");
                            Toast.makeText(mainActivity, getString(R.string.comma_enter_err), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Commas are removed by replacing the whole text, so "a,b" becomes "ab" with
                    // the cursor at 2. setText runs this watcher again, and the second pass finds
                    // no comma and stops.
                    String result=s.toString().replace(",","");
                    if(!s.toString().equals(result)){
                        ed_add_custom.setText(result);
                        ed_add_custom.setSelection(result.length());
                        Toast.makeText(mainActivity, getString(R.string.comma_enter_err), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            AlertDialog ad;
            // A non-empty old name selects edit mode with Update, Delete and Cancel buttons;
            // otherwise the dialog is in add mode with Add and Cancel.
            if(oldTypeName.length()>0){
                ed_add_custom.setText(oldTypeName);
                builder.setTitle(getString(R.string.edit_custom_type));
                // Buttons get null listeners here and real ones in onShow. Handlers set on the
                // button views replace the default one, which always dismisses, so the dialog
                // closes only where dismiss is called. The buttons exist only once the dialog is
                // shown, which is why they are looked up in the show listener.
                builder.setPositiveButton(getString(R.string.update), null);
                builder.setNeutralButton(getString(R.string.delete), null);
                builder.setNegativeButton(getString(R.string.cancel), null);

                ad=builder.create();
                final AlertDialog alertDialog=ad;
                ad.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button update = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        update.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String type_name=ed_add_custom.getText().toString();
                                // An empty name is refused with a toast, and the dialog stays
                                // open.
                                if(type_name!=null && !type_name.equals("")){
                                    // Renames oldTypeName to the typed name; a result of 0 counts
                                    // as failure, and any other value as success.
                                    long result = mainActivity.dbInter
                                            .updateType(type_name,oldTypeName);

                                    //hide keyboard
                                    try {
                                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(ed_add_custom.getWindowToken(),0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (result == 0) {
                                        Toast.makeText(
                                                mainActivity,
                                                getString(R.string.err_upd_custom),
                                                Toast.LENGTH_SHORT).show();
                                        dismiss();
                                    } else {
                                        // Reloads so the renamed type shows; this also discards
                                        // rate edits not yet saved.
                                        mainActivity.populateListView();
                                        Toast.makeText(
                                                mainActivity,
                                                getString(R.string.succ_upd_custom),
                                                Toast.LENGTH_SHORT).show();
                                        dismiss();
                                    }
                                }else{
                                    Toast.makeText(mainActivity, getString(R.string.invalid_type), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        Button delete = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Delete uses only oldTypeName; any text typed into the field is
                                // ignored.
                                long result = mainActivity.dbInter
                                        .deleteType(oldTypeName);

                                //hide keyboard
                                try {
                                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(ed_add_custom.getWindowToken(),0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (result == 0) {
                                    Toast.makeText(
                                            mainActivity,
                                            getString(R.string.err_del_custom),
                                            Toast.LENGTH_SHORT).show();
                                    dismiss();
                                } else {
                                    // Reloads to drop the deleted row.
                                    mainActivity.populateListView();
                                    Toast.makeText(
                                            mainActivity,
                                            getString(R.string.succ_del_custom),
                                            Toast.LENGTH_SHORT).show();
                                    dismiss();
                                }

                                //hide keyboard
                                try {
                                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(ed_add_custom.getWindowToken(),0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        Button cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });
                    }
                });
            }else{
                builder.setTitle(getString(R.string.pro_title_add_type));
                builder.setPositiveButton(getString(R.string.add), null);
                builder.setNegativeButton(getString(R.string.cancel), null);

                ad=builder.create();
                final AlertDialog alertDialog=ad;
                ad.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button add = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        add.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String type_name=ed_add_custom.getText().toString();
                                if(type_name!=null && !type_name.equals("")){
                                    // A result of -1 counts as failure; any other value counts as
                                    // success.
                                    long result = mainActivity.dbInter
                                            .addType(ed_add_custom.getText().toString());

                                    //hide keyboard
                                    try {
                                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(ed_add_custom.getWindowToken(),0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (result == -1) {
                                        Toast.makeText(
                                                mainActivity,
                                                getString(R.string.err_add_custom),
                                                Toast.LENGTH_SHORT).show();
                                        dismiss();
                                    } else {
                                        mainActivity.populateListView();
                                        Toast.makeText(
                                                mainActivity,
                                                getString(R.string.succ_add_custom),
                                                Toast.LENGTH_SHORT).show();
                                        dismiss();
                                    }
                                    // Also hides the keyboard through the activity's last rate
                                    // field, after the dialog has been dismissed.
                                    mainActivity.getRidOfKeyboard();
                                }else{
                                    Toast.makeText(mainActivity, getString(R.string.invalid_type), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        Button cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });
                    }

                });

            }

            // Both branches assign ad, so the dialog returned is the one whose buttons were wired.
            return ad;
        }
    }
}
