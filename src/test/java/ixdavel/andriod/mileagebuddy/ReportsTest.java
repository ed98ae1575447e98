/*
 * Robolectric tests of the reports screen and the bar graphs it opens, each run against a new
 * database. Each test adds trips through App, opens the reports row of MainActivity, picks spinner
 * rows through choose, then checks the shown totals or, for a graph, the bars read by bars from
 * the started Graph activity. The custom range tests drive the date dialog and its date picker,
 * some across a rotation, through pickAfterRotation. Trip arguments read as vehicle, start time,
 * minutes, start and end odometer, as the asserted totals show.
 */
package ixdavel.andriod.mileagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Milliseconds in one minute, used to place trips just before now.
     */
    private static final long MIN = 60000;

    /** The app keeps one database helper for its process; each test starts on a new database. */
    @Before
    public void newDatabase() throws Exception {
        App.newInstall();
    }

    @Test
    public void reportTotalsTheChosenVehicleOverThisMonth() {
        MainActivity main = App.launch();
        long now = System.currentTimeMillis();
        // Business trip of 50 mi at rate 0.5, giving a 25.00 mileage deduction; its parking and
        // toll go into the tax deduction.
        App.trip(car(), now - MIN, 90, 100, 150).type("Business").rate(0.5f).parking(2).toll(3).add();
        App.trip(car(), now - MIN, 30, 150, 160).type("Personal").parking(1).add();
        // Placed 400 days back so the this-month range leaves it out.
        App.trip(car(), now - 400L * 24 * 60 * MIN, 60, 10, 90).type("Medical").rate(0.2f).add();
        // Belongs to another vehicle, so choosing the car in the vehicle spinner leaves it out.
        App.trip("Van", now - MIN, 60, 0, 500).type("Charity").rate(0.1f).add();

        App.openRow(main, 2);
        // Row 1 of the vehicle spinner is taken to be the default car, as the graph helper also
        // asserts.
        choose(main, R.id.spinnerActiveVeh, 1);
        choose(main, R.id.spinnerDateRange, 1);

        // Only the two recent car trips count: 150 - 100 + 160 - 150 = 60 mi and 90 + 30 minutes =
        // 2h 00m.
        assertEquals("2 ", App.text(main, R.id.textViewTotalTripsVal));
        assertEquals("60 mi", App.text(main, R.id.textViewTotalTripDistVal));
        assertEquals("2h 00m", App.text(main, R.id.textViewTotalTripTimeVal));
        // Tax deduction is 25 mileage + 3 parking (2 + 1) + 3 toll = 31.00.
        assertEquals("31.00", App.text(main, R.id.textViewTotalTaxDedVal));
        assertEquals("25.00", App.text(main, R.id.textViewTotalMileageDedVal));
        assertEquals("3.00", App.text(main, R.id.textViewTotalParkingCostVal));
        assertEquals("3.00", App.text(main, R.id.textViewTotalTollCostVal));
        // The label shows the top type by distance cut to its first five letters and closed by a
        // bracket.
        assertEquals(App.text(R.string.trip_by_type) + "Busin)", App.text(main, R.id.textViewTripDistByType));
        assertEquals("50 mi", App.text(main, R.id.textViewTripDistByTypeVal));
        assertEquals(App.text(R.string.tax_ded_by_type) + "Busin)", App.text(main, R.id.textViewTripTaxDedByType));
        // Deduction for Business alone is 25 + 2 parking + 3 toll = 30, without the Personal
        // trip's parking.
        assertEquals("30 USD", App.text(main, R.id.textViewTripTaxDedByTypeVal));
    }

    @Test
    public void tripInProgressDoesNotCountInTheTopTypeOfOneVehicleOverAllTime() {
        MainActivity main = App.launch();
        long now = System.currentTimeMillis();
        App.trip(car(), now - 2 * MIN, 60, 100, 150).type("Business").rate(0.5f).add();
        App.trip(car(), now - 2 * MIN, 10, 150, 160).type("Personal").add();
        // Zero minutes and a zero end odometer mark a trip still under way.
        App.trip(car(), now - MIN, 0, 160, 0).type("Business").rate(0.5f).add();

        App.openRow(main, 2);
        choose(main, R.id.spinnerActiveVeh, 1);
        choose(main, R.id.spinnerDateRange, 3);

        // The open trip counts as a trip, yet Business distance stays 50 mi; adding it as 0 - 160
        // would have given -110.
        assertEquals("3 ", App.text(main, R.id.textViewTotalTripsVal));
        assertEquals(App.text(R.string.trip_by_type) + "Busin)", App.text(main, R.id.textViewTripDistByType));
        assertEquals("50 mi", App.text(main, R.id.textViewTripDistByTypeVal));
    }

    @Test
    public void customRangeRefusesUnsetDatesAndCancelGoesBackToTheLastRange() {
        MainActivity main = App.launch();
        App.openRow(main, 2);
        choose(main, R.id.spinnerDateRange, 2);

        // Row 4 of the date range spinner opens the custom range dialog.
        AlertDialog custom = choose(main, R.id.spinnerDateRange, 4);
        // With neither date set, OK shows an error toast and leaves the dialog open.
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(App.text(R.string.custom_date_err), ShadowToast.getTextOfLatestToast());
        assertTrue(custom.isShowing());

        custom.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Let the cancel handling run before the spinner is read back.
        App.frames(main);
        // Cancel restores the range chosen before the custom row, here row 2.
        assertEquals(2, ((Spinner) main.findViewById(R.id.spinnerDateRange)).getSelectedItemPosition());
    }

    @Test
    public void customRangeTotalsTheTripsBetweenThePickedDates() {
        MainActivity main = App.launch();
        App.trip(car(), App.at(2024, Calendar.MARCH, 10, 9, 0), 60, 100, 150).type("Business").rate(0.5f).parking(2).add();
        App.trip(car(), App.at(2024, Calendar.APRIL, 20, 9, 0), 60, 150, 200).type("Business").rate(0.5f).add();

        App.openRow(main, 2);
        AlertDialog custom = choose(main, R.id.spinnerDateRange, 4);
        App.pickDate(custom.findViewById(R.id.textViewFromDateDisp), 2024, Calendar.MARCH, 1);
        App.pickDate(custom.findViewById(R.id.textViewToDateDisp), 2024, Calendar.MARCH, 31);
        // Only the 10 March trip falls in 1 to 31 March; the April trip is left out.
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("1-Mar-2024", App.text(main, R.id.textViewDateFrom));
        assertEquals("31-Mar-2024", App.text(main, R.id.textViewDateTo));
        assertEquals("1 ", App.text(main, R.id.textViewTotalTripsVal));
        assertEquals("50 mi", App.text(main, R.id.textViewTotalTripDistVal));
        // 50 mi at 0.5 gives 25, plus 2 parking, for 27.00.
        assertEquals("27.00", App.text(main, R.id.textViewTotalTaxDedVal));
    }

    /** The custom range dialog with its date picker open as the device turns. */
    @Test
    public void customRangeDialogsWorkAfterRotation() {
        ActivityController<MainActivity> mc = App.launchController();
        App.trip(car(), App.at(2024, Calendar.MARCH, 10, 9, 0), 60, 100, 150).add();
        App.openRow(mc.get(), 2);
        // Clicking the From field opens a date picker over the custom dialog before the rotation.
        choose(mc.get(), R.id.spinnerDateRange, 4).findViewById(R.id.textViewFromDateDisp).performClick();
        // After the turn, From already reads 1-Mar-2024 and the dialog is the one rebuilt from its
        // fragment.
        AlertDialog custom = pickAfterRotation(mc);
        App.pickDate(custom.findViewById(R.id.textViewToDateDisp), 2024, Calendar.MARCH, 31);
        // With both dates set OK closes the dialog, and the one March trip counts.
        App.click(custom, DialogInterface.BUTTON_POSITIVE);
        assertFalse(custom.isShowing());
        assertEquals("1 ", App.text(mc.get(), R.id.textViewTotalTripsVal));
    }

    /** As above on the graph, whose second turn brings back no dialog already closed. */
    @Test
    public void graphCustomRangeWorksAfterRotation() {
        MainActivity main = App.launch();
        App.trip(car(), App.at(2024, Calendar.MARCH, 10, 9, 0), 60, 100, 150).type("Business").add();
        App.trip(car(), App.at(2024, Calendar.APRIL, 20, 9, 0), 60, 150, 200).type("Personal").add();
        App.openRow(main, 2);
        main.findViewById(R.id.imageButtonTripDistByType).performClick();
        ActivityController<Graph> gc = Robolectric.buildActivity(Graph.class, shadowOf(main).getNextStartedActivity()).setup();
        App.frames(gc.get());
        ((Spinner) gc.get().findViewById(R.id.spinnerDateRange)).setSelection(4);
        App.frames(gc.get());
        ShadowDialog.getLatestDialog().findViewById(R.id.textViewFromDateDisp).performClick();
        AlertDialog custom = pickAfterRotation(gc);
        App.pickDate(custom.findViewById(R.id.textViewToDateDisp), 2024, Calendar.MARCH, 31);
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the Business trip lies in March, so one bar of 50 remains.
        assertEquals(Collections.singletonMap("Business", 50f), bars((XYPlot) gc.get().findViewById(R.id.graphPlot)));

        App.settle();
        // The picker was closed before this second turn, so no fragment with the picker's tag may
        // come back.
        assertNull(App.rotate(gc).getSupportFragmentManager().findFragmentByTag("datePicker"));
    }

    /** Turns the device with a date picker open over the custom range dialog, sets 1 March 2024 in it and returns that dialog. */
    private static AlertDialog pickAfterRotation(ActivityController<? extends FragmentActivity> c) {
        // The rotation rebuilds the activity; both dialogs must be looked up again from what it
        // restored.
        FragmentActivity a = App.rotate(c);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.MARCH, 1);
        App.click(picker, DialogInterface.BUTTON_POSITIVE);
        // The custom dialog is found through its fragment tag, as the dialog object held before
        // the turn may no longer be the live one.
        AlertDialog custom = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("cd")).getDialog();
        assertEquals("1-Mar-2024", ((TextView) custom.findViewById(R.id.textViewFromDateDisp)).getText().toString());
        return custom;
    }

    @Test
    public void distanceGraphDrawsABarPerTripType() {
        MainActivity main = App.launch();
        long now = System.currentTimeMillis();
        App.trip(car(), now - MIN, 60, 100, 150).type("Business").rate(0.5f).add();
        App.trip(car(), now - MIN, 60, 150, 170).type("Personal").add();
        App.trip("Van", now - MIN, 60, 0, 500).type("Charity").rate(0.1f).add();

        App.openRow(main, 2);
        choose(main, R.id.spinnerActiveVeh, 1);
        main.findViewById(R.id.imageButtonTripDistByType).performClick();
        // Graph type 1 is the distance by type graph, whose intent also carries the chosen
        // vehicle.
        XYPlot plot = graph(main, 1).findViewById(R.id.graphPlot);

        assertEquals(App.text(R.string.trip_dist_by_type_graph_name), plot.getTitle());
        assertEquals(App.text(R.string.disp_miles), plot.getRangeLabel());
        assertEquals(App.text(R.string.type), plot.getDomainLabel());
        Map<String, Float> bars = new HashMap<>();
        bars.put("Business", 50f);
        bars.put("Personal", 20f);
        // The Van's Charity trip is not in the car's graph, so only two bars remain.
        assertEquals(bars, bars(plot));
    }

    @Test
    public void deductionGraphInCurrencyComesBackAfterRotation() {
        MainActivity main = App.launch();
        App.trip(car(), System.currentTimeMillis() - MIN, 60, 100, 150).type("Business").rate(0.5f).parking(2).toll(3).add();

        App.openRow(main, 2);
        choose(main, R.id.spinnerActiveVeh, 1);
        main.findViewById(R.id.imageButtonTripTaxDedByType).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<Graph> graph = Robolectric.buildActivity(Graph.class, started).setup();
        App.frames(graph.get());
        // Recreate the graph to check that its series and labels are rebuilt after the turn.
        graph.recreate();
        App.frames(graph.get());
        XYPlot plot = graph.get().findViewById(R.id.graphPlot);

        assertEquals(App.text(R.string.usd), plot.getRangeLabel());
        Map<String, Float> bars = new HashMap<>();
        bars.put("Business", 30f);
        // One Business bar of 25 mileage + 2 parking + 3 toll = 30 in currency.
        assertEquals(bars, bars(plot));
    }

    private static String car() {
        return App.text(R.string.def_car);
    }

    /** Selects a spinner row as a person does and returns the dialog it opened, if any. */
    private static AlertDialog choose(MainActivity main, int spinner, int position) {
        ((Spinner) main.findViewById(spinner)).setSelection(position);
        // Let posted selection callbacks run; the latest dialog may be an earlier one when the
        // chosen row opens none.
        App.frames(main);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Checks the intent MainActivity last started names Graph with the given type and the default
     * car, then starts that activity and lets it draw.
     */
    private static Graph graph(MainActivity main, int type) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Graph.class.getName(), started.getComponent().getClassName());
        assertEquals(type, started.getIntExtra(App.text(R.string.BundleGraphName), 0));
        assertEquals(car(), started.getStringExtra(App.text(R.string.BundleVehIDForGraph)));
        Graph graph = Robolectric.buildActivity(Graph.class, started).setup().get();
        App.frames(graph);
        return graph;
    }

    /** The bars of the plot's one series, by the type label under each. */
    private static Map<String, Float> bars(XYPlot plot) {
        // A plot with more or fewer series than one fails here rather than giving partial bars.
        assertEquals(1, plot.getSeriesSet().size());
        XYSeries series = plot.getSeriesSet().iterator().next();
        Map<String, Float> bars = new HashMap<>();
        for (int i = 0; i < series.size(); i++) {
            // The plot's domain format turns each bar's x value into its type label; later equal
            // labels overwrite earlier ones.
            bars.put(plot.getGraphWidget().getDomainValueFormat().format(series.getX(i)), series.getY(i).floatValue());
        }
        return bars;
    }
}
