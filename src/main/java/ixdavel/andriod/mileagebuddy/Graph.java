/*
 * Shows one of two bar charts for a vehicle's trips, distance or tax deduction summed per trip
 * type, over a date range picked from a spinner. onCreate reads the chart kind and vehicle id from
 * the launch extras or saved state, sets axis unit labels from the settings preferences, and draws
 * the all-time range. Each later non-custom spinner pick clears the plot, calls plotGraph and
 * redraws. plotGraph turns the range label into fromDate/toDate through setDateRange, loads a
 * type-to-total map from DatabaseInterface and hands parallel label and value lists to drawGraph.
 * For the custom range, CustomDatesDialog and DatePickerFragment write the picked bounds and their
 * display text straight into the hosting Graph's fields, and the dialog's OK button replots from
 * them.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Graph extends FragmentActivity {
    /**
     * The five range labels hold the entries of the graph_date_range array; setDateRange and the
     * spinner listener choose a range by comparing the spinner's shown text against them.
     */
    private String this_year;
    private String this_month;
    private String last_month;
    private String all_time;
    private String custom;
    /**
     * Label of the range to plot; it starts as all_time, so the first drawing covers every trip.
     */
    String sp_item;
    Spinner sp_date_range;
    private Activity mainActivity;
    /**
     * constant_dist_unt is the stored distance setting, disp_dist_unt its axis label, and curr_unt
     * the currency label used for the tax chart.
     */
    private String constant_dist_unt, curr_unt, disp_dist_unt, disp_vol_unt;
    private XYPlot graphPlot;
    private String vehID;
    /**
     * 1 selects the trip-distance chart and 2 the tax-deduction chart in plotGraph; any other
     * value adds no series.
     */
    private int graphType;
    Bundle extras;
    private View dialogView;
    private TextView tv_from_date_disp, tv_to_date_disp;
    /**
     * Spinner position of the last non-custom range drawn; Cancel in the custom dialog sets the
     * spinner back to it.
     */
    int previous_selected_item=0;
    /**
     * Custom bounds in epoch milliseconds, written by DatePickerFragment; both stay 0 until a date
     * is picked.
     */
    private long customFromDatePicker=0,customToDatePicker=0;
    /**
     * Query bounds handed to DatabaseInterface; setDateRange leaves both at 0 for the all-time
     * range.
     */
    private long fromDate=0,toDate=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mainActivity = this;
        setContentView(R.layout.graph);

        // After a restart the saved bundle holds the same two keys onSaveInstanceState writes, so
        // it replaces the launch extras.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            extras = mainActivity.getIntent().getExtras();
        }
        graphType = extras.getInt(getString(R.string.BundleGraphName));
        vehID = extras.getString(getString(R.string.BundleVehIDForGraph));

        SharedPreferences SPObj_set = getSharedPreferences(getString(R.string.SPSettings), 0);
        constant_dist_unt = SPObj_set.getString(getString(R.string.SPCDist), getString(R.string.miles));
        curr_unt = SPObj_set.getString(getString(R.string.SPCCurr), getString(R.string.usd));

        // Any stored unit other than kilometers, including the miles default, labels the axis in
        // miles.
        if (constant_dist_unt != null && constant_dist_unt.equals(getString(R.string.kilometers))) {
            disp_dist_unt = getString(R.string.disp_kilometers);
        } else {
            disp_dist_unt = getString(R.string.disp_miles);
        }

        // The array order fixes meaning: index 0 is this year, 1 this month, 2 last month, 3 all
        // time and 4 custom, so reordering the resource changes which range each label draws.
        String[] range_choice = getResources().getStringArray(R.array.graph_date_range);
        this_year = range_choice[0];
        this_month = range_choice[1];
        last_month = range_choice[2];
        all_time = range_choice[3];
        custom = range_choice[4];

        sp_item=all_time;

        graphPlot = (XYPlot) findViewById(R.id.graphPlot);
        sp_date_range = (Spinner) findViewById(R.id.spinnerDateRange);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mainActivity,
                R.array.graph_date_range, R.layout.custom_spinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sp_date_range.setAdapter(adapter);

        sp_date_range.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label is read from the spinner's first child, the view showing the
                // selection; the null check covers a callback before that view exists.
                TextView tv_sp_item = (TextView) parent.getChildAt(0);

                if (tv_sp_item != null && !tv_sp_item.equals("")) {
                    sp_item = tv_sp_item.getText().toString();

                    // Any range but custom replots at once and is remembered for Cancel; custom
                    // only opens the dialog, and plotting waits for its OK button.
                    if (!sp_item.equals(custom)) {
                        graphPlot.clear();
                        plotGraph(sp_item);
                        graphPlot.redraw();
                        previous_selected_item=position;
                    } else if (getSupportFragmentManager().findFragmentByTag("cd") == null) {
                        // After a rotation the spinner selects custom again while the custom
                        // dialog it opened is shown again, so a second one is not opened.
                        DialogFragment customDatesAlert = new CustomDatesDialog();
                        customDatesAlert.show(getSupportFragmentManager().beginTransaction(), "cd");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // getColor with a theme argument exists only from API 23, so older devices use the
        // one-argument form; both grid paints get the same color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            graphPlot.getGraphWidget().getDomainGridLinePaint().setColor(getResources().getColor(R.color.graph_grid,null));
        }
        else {
            graphPlot.getGraphWidget().getDomainGridLinePaint().setColor(getResources().getColor(R.color.graph_grid));
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            graphPlot.getGraphWidget().getRangeGridLinePaint().setColor(getResources().getColor(R.color.graph_grid,null));
        }
        else {
            graphPlot.getGraphWidget().getRangeGridLinePaint().setColor(getResources().getColor(R.color.graph_grid));
        }

        // The domain label is anchored at its center, 15 units up from the plot's bottom edge.
        PositionMetrics pm = new PositionMetrics(graphPlot.getWidth() / 2, XLayoutStyle.ABSOLUTE_FROM_CENTER, 15, YLayoutStyle.ABSOLUTE_FROM_BOTTOM, AnchorPosition.CENTER);

        graphPlot.getDomainLabelWidget().setPositionMetrics(pm);

        graphPlot.getGraphWidget().setGridPaddingLeft(PixelUtils.dpToPix(5));
        graphPlot.getGraphWidget().setGridPaddingRight(PixelUtils.dpToPix(5));

        // Draws the all-time range before the user has picked anything.
        plotGraph(sp_item);
    }

    /**
     * Only the chart kind and vehicle id go into the bundle; the chosen range and custom bounds
     * are not saved here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(getString(R.string.BundleGraphName), graphType);
        outState.putString(getString(R.string.BundleVehIDForGraph), vehID);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        ((MileageBuddyApplication) mainActivity.getApplication()).sendScreenName(getString(R.string.ETScGraph));
    }

    /**
     * Fills fromDate/toDate from graphRange, then for graphType 1 or 2 fetches a map from trip
     * type to total and builds label and value lists in the map's iteration order. The y axis runs
     * from ten below the smallest value, clamped at 0, up to the largest; e.g. totals 40 and 25
     * give min 15 and max 40, while totals 8 and 30 give min 0. Callers clear the plot before and
     * redraw after.
     */
    private void plotGraph(String graphRange) {
        DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
        // Both bounds start at 0; the min == 0 test treats 0 as unset, so the first value always
        // becomes min.
        float max=0,min=0;

        HashMap hm;
        Set set;
        Iterator i;
        int j;
        Map.Entry me;

        // Must run before the query, which reads the fromDate/toDate fields this sets.
        setDateRange(graphRange);

        switch (graphType) {
            case 1: // trip distance by type
                hm = dbInter.getTripDistByTypeForGraph(vehID,fromDate,toDate);
                ArrayList<String> xAxisForTripDistByType = new ArrayList<>();
                ArrayList<Float> yAxisForTripDistByType = new ArrayList<>();

                set = hm.entrySet();
                i = set.iterator();

                // j is the index of the entry just added, so its value can be read back for the
                // bounds.
                for (j = 0; i.hasNext(); j++) {
                    me = (Map.Entry) i.next();
                    String temp_type = me.getKey().toString();
                    xAxisForTripDistByType.add(temp_type);
                    // The cast requires the map's values to be Float.
                    yAxisForTripDistByType.add((Float) me.getValue());

                    if (yAxisForTripDistByType.get(j) > max)
                        max = yAxisForTripDistByType.get(j);
                    if (yAxisForTripDistByType.get(j) < min || min == 0)
                        min = yAxisForTripDistByType.get(j);
                }
                min -= 10;
                if(min<0) {
                    min = 0;
                }
                // A Y-only bar series: its domain values are list indices 0 to n-1, the domain is
                // subdivided into n steps, and the labels go along so the formatter can show each
                // type name.
                drawGraph(mainActivity.getString(R.string.trip_dist_by_type_graph_name), null, yAxisForTripDistByType, max, min, 0, 0,
                        mainActivity.getString(R.string.type), disp_dist_unt, null, xAxisForTripDistByType.size(), true,true,xAxisForTripDistByType,null);
                break;
            case 2: // trip tax deduction by type
                hm = dbInter.getTripTaxDedByTypeForGraph(vehID,fromDate,toDate);
                ArrayList<String> xAxisForTripTaxDedByType = new ArrayList<>();
                ArrayList<Float> yAxisForTripTaxDedByType = new ArrayList<>();

                set = hm.entrySet();
                i = set.iterator();

                for (j = 0; i.hasNext(); j++) {
                    me = (Map.Entry) i.next();
                    String temp_tax_ded = me.getKey().toString();
                    xAxisForTripTaxDedByType.add(temp_tax_ded);
                    yAxisForTripTaxDedByType.add((Float) me.getValue());

                    if (yAxisForTripTaxDedByType.get(j) > max)
                        max = yAxisForTripTaxDedByType.get(j);
                    if (yAxisForTripTaxDedByType.get(j) < min || min == 0)
                        min = yAxisForTripTaxDedByType.get(j);
                }
                min -= 10;
                if(min<0) {
                    min = 0;
                }
                // Same chart shape as case 1, with the currency label on the y axis.
                drawGraph(mainActivity.getString(R.string.trip_tax_ded_by_type_graph_name), null, yAxisForTripTaxDedByType, max, min, 0, 0,
                        mainActivity.getString(R.string.type), curr_unt, null, xAxisForTripTaxDedByType.size(), true,true,xAxisForTripTaxDedByType,null);
                break;
        }
    }

    /**
     * Adds one series to graphPlot and sets its bounds, domain formatting and labels. With formatY
     * the y list alone makes the series, so x values are indices; otherwise xAxis pairs with
     * yAxis. bar picks bar or line style, and avg, read only on the line path, adds a faint red
     * second line over xAxis. maxX of 0 keeps domain bounds unset, div of 0 keeps the step unset,
     * and a dtFormat wins over the index-label formatter.
     */
    public void drawGraph(String graphName, ArrayList<? extends Number> xAxis, ArrayList<? extends Number> yAxis, float maxY, float minY,
                   long minX, long maxX, String xLabel, String yLabel, String dtFormat, int div, boolean bar, boolean formatY, ArrayList<String> xAxisForFormat, ArrayList<? extends Number> avg) {
        XYSeries gph;
        final ArrayList<String> tempX;
        if (!formatY) {
            gph = new SimpleXYSeries(xAxis, yAxis, graphName);
        } else {
            gph = new SimpleXYSeries(yAxis, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, graphName);
        }
        PointLabelFormatter plf = null;
        if (bar) {
            // Fill is the same amber as the border at about 75% opacity, alpha 191 of 255.
            BarFormatter bf = new BarFormatter(Color.argb(191, 255, 202, 40), Color.rgb(255, 202, 40));
            graphPlot.addSeries(gph, bf);

            BarRenderer br = (BarRenderer) graphPlot.getRenderer(BarRenderer.class);
            br.setBarWidth(10);
        } else {
            LineAndPointFormatter lpf = new LineAndPointFormatter(Color.argb(191, 255, 202, 40), Color.argb(191, 238, 248, 241), Color.argb(191, 255, 202, 40), plf);
            lpf.getVertexPaint().setStrokeWidth(15);

            graphPlot.addSeries(gph, lpf);

            if (avg != null) {
                XYSeries avgSeries = new SimpleXYSeries(xAxis, avg, "Avg");

                LineAndPointFormatter lpf_avg = new LineAndPointFormatter(Color.argb(100, 250, 0, 0), null, null, null);

                graphPlot.addSeries(avgSeries, lpf_avg);
            }
        }

        // Fixed bounds make the y axis span exactly minY to maxY, so plotGraph's computed bounds
        // decide what is visible.
        graphPlot.setRangeBoundaries(minY, BoundaryMode.FIXED, maxY, BoundaryMode.FIXED);
        if (maxX != 0) {
            graphPlot.setDomainBoundaries(minX, maxX, BoundaryMode.FIXED);
        }
        if (div != 0)
            graphPlot.setDomainStep(XYStepMode.SUBDIVIDE, div);
        if (dtFormat != null)
            graphPlot.setDomainValueFormat(new SimpleDateFormat(dtFormat));
        else if (formatY) {
            tempX = xAxisForFormat;
            // domain values are list indices; show the matching label instead
            graphPlot.setDomainValueFormat(new Format() {
                @Override
                public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                    // The domain value arrives as a number whose integer part indexes tempX, e.g.
                    // 2.0 shows the third type; every tick must therefore land on an index inside
                    // the list.
                    int temp = Math.round(Float.valueOf(object.toString()).intValue());
                    return new StringBuffer(tempX.get(temp));
                }

                @Override
                public Object parseObject(String string, ParsePosition position) {
                    return null;
                }
            });
        } else {
            // Plain whole numbers, no decimals.
            graphPlot.setDomainValueFormat(new DecimalFormat("#"));
        }

        graphPlot.setRangeLabel(yLabel);
        graphPlot.setDomainLabel(xLabel);
        graphPlot.setTitle(graphName);
        // A single series needs no legend.
        graphPlot.getLegendWidget().setVisible(false);
    }

    /**
     * Turns a range label into fromDate/toDate in epoch milliseconds; this month and this year end
     * at the current time. E.g. on 15 March, last month runs from 1 February 00:00:00 to 28 or 29
     * February 23:59:59. A label matching none of the five leaves both fields as they were.
     */
    private void setDateRange(String sp_item) {
        Calendar calFrom = Calendar.getInstance(Locale.FRANCE);
        Calendar calTo = Calendar.getInstance(Locale.FRANCE);

        if (sp_item.equals(all_time)) {
            fromDate = 0;
            toDate = 0;
        } else if (sp_item.equals(this_month)) {
            calFrom.set(Calendar.DAY_OF_MONTH, 1);
            calFrom.set(Calendar.HOUR_OF_DAY, 0);
            calFrom.set(Calendar.MINUTE, 0);
            calFrom.set(Calendar.SECOND, 0);

            fromDate = calFrom.getTimeInMillis();
            toDate = calTo.getTimeInMillis();
        } else if (sp_item.equals(last_month)) {
            // The day is set to 1 before stepping back a month, so the step never lands on a day
            // the earlier month lacks, e.g. starting from 31 March.
            calFrom.set(Calendar.DAY_OF_MONTH, 1);
            calFrom.add(Calendar.MONTH, -1);
            calFrom.set(Calendar.HOUR_OF_DAY, 0);
            calFrom.set(Calendar.MINUTE, 0);
            calFrom.set(Calendar.SECOND, 0);

            // Day 1 of this month minus one day is the last day of the previous month.
            calTo.set(Calendar.DAY_OF_MONTH, 1);
            calTo.add(Calendar.DATE, -1);
            calTo.set(Calendar.HOUR_OF_DAY, 23);
            calTo.set(Calendar.MINUTE, 59);
            calTo.set(Calendar.SECOND, 59);

            fromDate = calFrom.getTimeInMillis();
            toDate = calTo.getTimeInMillis();
        } else if (sp_item.equals(this_year)) {
            calFrom.set(Calendar.DAY_OF_YEAR, 1);
            calFrom.set(Calendar.HOUR_OF_DAY, 0);
            calFrom.set(Calendar.MINUTE, 0);
            calFrom.set(Calendar.SECOND, 0);

            fromDate = calFrom.getTimeInMillis();
            toDate = calTo.getTimeInMillis();
        } else if (sp_item.equals(custom)) {
            // Custom uses the picker bounds as they stand; both are 0 until dates are picked.
            fromDate = customFromDatePicker;
            toDate = customToDatePicker;
        }
    }

    /**
     * Date picker for one bound of the custom range: type "from" sets the start at 00:00:00, any
     * other type sets the end at 23:59:59, and both the shown text and the millisecond bound are
     * written into the hosting Graph.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * Starts at the current time, so the picker opens on today; it then carries the picked
         * date into onDateSet.
         */
        Calendar calendar = Calendar.getInstance();

        int yr, mth, dt;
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
            type = getArguments().getString("type");
            dt = calendar.get(Calendar.DAY_OF_MONTH);;
            mth = calendar.get(Calendar.MONTH);;
            yr = calendar.get(Calendar.YEAR);;

            return new DatePickerDialog(getActivity(), this, yr, mth, dt);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Graph graph = (Graph) getActivity();
            // A two-digit year is read as 20xx, e.g. 17 becomes 2017.
            if (year < 100)
                yr = year + 2000;
            else
                yr = year;

            mth = monthOfYear;
            dt = dayOfMonth;

            // Only year, month and day change here; the time of day is set per bound below.
            calendar.set(yr, mth, dt);

            // Shown as day, short month name and year in the default locale, e.g. 5-Mar-2017; once
            // this text replaces the placeholder, the OK check in CustomDatesDialog stops seeing
            // yyyy for this bound.
            String dispDate = String.valueOf(dt) + "-" + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "-" + String.valueOf(yr);
            if(type.equals("from")) {
                graph.tv_from_date_disp.setText(dispDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                graph.customFromDatePicker = calendar.getTimeInMillis();
            }
            else {
                graph.tv_to_date_disp.setText(dispDate);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);

                graph.customToDatePicker = calendar.getTimeInMillis();
            }
        }
    }

    /**
     * Dialog for the custom range. It inflates its view and stores the two date text views on the
     * host Graph, where DatePickerFragment writes into them; tapping either date text or its
     * calendar icon opens a picker for that bound.
     */
    public static class CustomDatesDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Graph graph = (Graph) getActivity();
            LayoutInflater li = LayoutInflater.from(graph);
            // Each build replaces these references on Graph, so pickers write into the views of
            // the dialog being shown.
            graph.dialogView = li.inflate(R.layout.graph_custom_dates, null);

            graph.tv_from_date_disp = (TextView) graph.dialogView.findViewById(R.id.textViewFromDateDisp);
            graph.tv_to_date_disp = (TextView) graph.dialogView.findViewById(R.id.textViewToDateDisp);

            ImageView iv_from_cal = (ImageView) graph.dialogView.findViewById(R.id.imageViewCalFrom);
            ImageView iv_to_cal = (ImageView) graph.dialogView.findViewById(R.id.imageViewCalTo);

            graph.tv_from_date_disp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment newFragment = DatePickerFragment.newInstance("from");
                    newFragment.show(getFragmentManager().beginTransaction(), "datePicker");
                }
            });

            iv_from_cal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment newFragment = DatePickerFragment.newInstance("from");
                    newFragment.show(getFragmentManager().beginTransaction(), "datePicker");
                }
            });

            graph.tv_to_date_disp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment newFragment = DatePickerFragment.newInstance("to");
                    newFragment.show(getFragmentManager().beginTransaction(), "datePicker");
                }
            });

            iv_to_cal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment newFragment = DatePickerFragment.newInstance("to");
                    newFragment.show(getFragmentManager().beginTransaction(), "datePicker");
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(graph);
            builder.setTitle(graph.custom);
            builder.setView(graph.dialogView);
            // Buttons get null listeners here and real ones in onShow, because getButton returns
            // them only once the dialog is shown; a click listener set on the button itself also
            // skips the automatic dismiss, so OK can keep the dialog open on an error.
            builder.setPositiveButton(getString(R.string.ok),null);
            builder.setNegativeButton(getString(R.string.cancel),null);
            final AlertDialog ad = builder.create();

            ad.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button ok = ad.getButton(AlertDialog.BUTTON_POSITIVE);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both texts must lack yyyy, meaning both dates were picked; then the
                            // custom range is plotted and the dialog closes, otherwise a toast
                            // shows and the dialog stays.
                            if(!(graph.tv_from_date_disp.getText().toString().contains("yyyy")) && !(graph.tv_to_date_disp.getText().toString().contains("yyyy"))) {
                                graph.graphPlot.clear();
                                graph.plotGraph(graph.custom);
                                graph.graphPlot.redraw();
                                ad.dismiss();
                            }
                            else {
                                Toast.makeText(graph, getString(R.string.custom_date_err), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    Button cancel = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // previous_selected_item never holds the custom position, so this
                            // changes the selection and the spinner listener replots that earlier
                            // range.
                            graph.sp_date_range.setSelection(graph.previous_selected_item);
                            ad.dismiss();
                        }
                    });
                }
            });
            return ad;
        }
    }
}
