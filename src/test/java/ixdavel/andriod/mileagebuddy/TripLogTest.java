/*
 * Exercises the trip log, ViewRecord, SearchRecord and SelectedList under Robolectric: trips are
 * written straight to the database through App.trip, then screens are opened from MainActivity and
 * their rows, dialogs and started intents checked. Each next activity is built by Robolectric from
 * the intent the previous one started. App.newInstall resets the app before each test, and launch
 * and first clear the intents started on launch. Two tests check that a second MainActivity opened
 * for editing leaves the first one usable once it resumes.
 */
package ixdavel.andriod.mileagebuddy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Jobs 9 and 10: the trip log, ViewRecord, search and SelectedList, and their ways into Home. */
@RunWith(RobolectricTestRunner.class)
public class TripLogTest {
    /** The default vehicle, def_car. */
    private static final String CAR = "My Car";
    /**
     * Vehicle name under which trips of the vehicle added by civic are stored and shown.
     */
    private static final String CIVIC = "Honda Civic";

    /**
     * DatabaseHelper keeps one static helper, and statics outlive a test here: without this each
     * test would see the trips of the tests before it.
     */
    @Before
    public void freshDatabase() throws Exception {
        App.newInstall();
    }

    /** App.launch, forgetting the help screen it starts on a first run. */
    private static MainActivity launch() {
        MainActivity main = App.launch();
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /**
     * Like launch but keeps the controller, for tests that pause, resume or rotate the first
     * activity.
     */
    private static ActivityController<MainActivity> first() {
        ActivityController<MainActivity> first = App.launchController();
        shadowOf(first.get()).clearNextStartedActivities();
        return first;
    }

    /** A Business trip at 0.5 from Home on a day of March 2024, 90 minutes to the Office with 2 of parking. No arrival: in progress. */
    private static void trip(String veh, int day, int hour, float depOdo, float arrOdo, String notes) {
        // A zero arrival odometer marks the trip in progress: no arrival place and no parking.
        boolean arrived = arrOdo > 0;
        // Departs at a quarter past the hour and arrives 90 minutes later. Example: 1200 to 1234.5
        // is 34.5 mi; at 0.5 that is 17.25, plus 2 parking gives the 19.25 USD the log shows.
        App.trip(veh, App.at(2024, Calendar.MARCH, day, hour, 15), 90, depOdo, arrOdo).places("Home", arrived ? "Office" : "")
                .rate(0.5f).parking(arrived ? 2 : 0).notes(notes).add();
    }

    /** Adds a second vehicle as GetRegistration does. */
    private static void civic() {
        new DatabaseInterface(App.context()).addVeh("Honda", "Civic", "", "", "", "", "", "");
        // storeVehids follows the insert; the vehicle spinners then offer the new vehicle.
        MainActivity.storeVehids();
    }

    private static View rowView(ListView list, int i) {
        // Builds a fresh row from the adapter with no recycled view, so rows can be read whether
        // or not the list is laid out.
        return list.getAdapter().getView(i, null, list);
    }

    private static String row(ListView list, int i) {
        View v = rowView(list, i);
        StringBuilder s = new StringBuilder();
        // Joins the six columns with a bar between each and none after the deduction, so an
        // in-progress trip ends in a bare bar.
        for (int id : new int[] {R.id.textViewDate, R.id.textViewDepLoc, R.id.textViewArrLoc, R.id.textViewType, R.id.textViewDist, R.id.textViewTaxDed})
            s.append(((TextView) v.findViewById(id)).getText()).append(id == R.id.textViewTaxDed ? "" : "|");
        return s.toString();
    }

    private static AlertDialog longPress(ListView list, int i) {
        // Calls the long-click listener directly with a built row, then idles the looper so its
        // dialog is the latest.
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, i), i, i);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void select(Spinner spinner, int position, android.app.Activity activity) {
        spinner.setSelection(position);
        App.frames(activity);
    }

    private static ListView log(MainActivity main) {
        // Drawer row 1 opens the trip log, a FuelLog screen.
        return ((FuelLog) App.openRow(main, 1)).getListView();
    }

    /** Log's search action opens SearchRecord. */
    private static SearchRecord search(MainActivity main) {
        // On the log screen the action_save item starts the search; the started intent is checked
        // before SearchRecord is built from it.
        shadowOf(main).clickMenuItem(R.id.action_save);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchRecord.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(SearchRecord.class, i).setup().get();
    }

    /** Taps search; returns SelectedList built from what it started. */
    private static SelectedList results(SearchRecord s) {
        // The search button starts SelectedList with the matching trips, built here from that
        // intent.
        s.findViewById(R.id.buttonSearch).performClick();
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(SelectedList.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(SelectedList.class, i).setup().get();
    }

    private static ListView list(SelectedList s) {
        return (ListView) s.findViewById(android.R.id.list);
    }

    @Test
    public void logListsTripsNewestFirstAndTheSpinnerRefilters() {
        MainActivity main = launch();
        civic();
        trip(CAR, 5, 9, 1200, 1234.5f, "");
        trip(CIVIC, 7, 14, 500, 0, "");
        ListView list = log(main);

        // The Civic trip departs later so it comes first; being in progress it shows N/A arrival,
        // In progress distance and no deduction.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("7-Mar-2024|Home|-N/A|Business|In progress|", row(list, 0));
        assertEquals("5-Mar-2024|Home|-Office|Business|(+34.5) mi|19.25 USD", row(list, 1));

        // Spinner position 1 leaves only the default car's trip; the screen is fetched again after
        // the change.
        select((Spinner) main.findViewById(R.id.spinnerActiveVeh), 1, main);
        list = ((FuelLog) App.screen(main)).getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("5-Mar-2024|Home|-Office|Business|(+34.5) mi|19.25 USD", row(list, 0));
    }

    @Test
    public void tapOnALogRowShowsTheTripInViewRecord() {
        MainActivity main = launch();
        trip(CAR, 5, 9, 1200, 1234.5f, "client visit");
        ListView list = log(main);
        list.performItemClick(rowView(list, 0), 0, 0);
        ViewRecord view = Robolectric.buildActivity(ViewRecord.class, shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals("Business", App.text(view, R.id.textViewTypeVal));
        // Departure 9:15 plus 90 minutes gives 10:45 and 1h 30m below.
        assertEquals("5-Mar-2024, 9:15", App.text(view, R.id.textViewDepDateDisp));
        assertEquals("1200 mi", App.text(view, R.id.textViewDepOdoVal) + " " + App.text(view, R.id.TextViewDepDistUnt));
        assertEquals("Home", App.text(view, R.id.textViewDepLoc));
        assertEquals("5-Mar-2024, 10:45", App.text(view, R.id.textViewArrDateDisp));
        assertEquals("1234.5 mi", App.text(view, R.id.textViewArrOdoVal) + " " + App.text(view, R.id.TextViewArrDistUnt));
        assertEquals("Office", App.text(view, R.id.textViewArrLocVal));
        assertEquals("34.5 mi", App.text(view, R.id.textViewDistTraveledVal) + " " + App.text(view, R.id.textViewDistTraveledUnit));
        assertEquals("1h 30m", App.text(view, R.id.textViewTimeTraveledVal));
        assertEquals("0.50 USD/mi", App.text(view, R.id.textViewTaxDeductionRateVal) + " " + App.text(view, R.id.textViewTaxDeductionRateUnits));
        assertEquals("2.00 USD", App.text(view, R.id.textViewParkingVal) + " " + App.text(view, R.id.textViewParkingUnits));
        // With no toll the toll value is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.textViewTollVal).getVisibility());
        // 34.5 mi × 0.50 = 17.25, plus 2.00 parking.
        assertEquals("19.25 USD", App.text(view, R.id.textViewTaxDeductionAmountVal) + " " + App.text(view, R.id.textViewTaxDeductionAmountUnits));
        assertEquals("client visit", App.text(view, R.id.textNotesVal));
    }

    @Test
    public void longPressOffersReturnCopyEditDeleteAndOpensHomeInThatMode() {
        MainActivity main = launch();
        trip(CAR, 5, 9, 1200, 1234.5f, "");
        AlertDialog menu = longPress(log(main), 0);
        // A finished trip offers four actions in this order; item 2 is Edit.
        assertArrayEquals(new CharSequence[] {App.text(R.string.return_trip), App.text(R.string.copy_trip), App.text(R.string.edit), App.text(R.string.menu_opt_del)},
                shadowOf(menu).getItems());

        shadowOf(menu).clickOnItem(2);
        App.settle();
        assertTrue(App.screen(main) instanceof AddTrip);
        assertEquals(App.text(R.string.edit_trip), App.title(main));
        // Edit mode fills Home with the trip's own values.
        assertEquals("1200", ((EditText) main.findViewById(R.id.editTextDepOdo)).getText().toString());
    }

    @Test
    public void whileATripIsInProgressLongPressOffersOnlyEditAndDelete() {
        MainActivity main = launch();
        // Starting a trip from Home leaves one in-progress trip in the log.
        main.findViewById(R.id.fabStartTrip).performClick();
        AlertDialog menu = longPress(log(main), 0);
        // An in-progress trip offers only Edit and Delete; item 1 is Delete, which opens Home
        // titled delete_trip.
        assertArrayEquals(new CharSequence[] {App.text(R.string.edit), App.text(R.string.menu_opt_del)}, shadowOf(menu).getItems());

        shadowOf(menu).clickOnItem(1);
        App.settle();
        assertEquals(App.text(R.string.delete_trip), App.title(main));
    }

    /** What the first MainActivity needs of the shared state: pos, the vehicle lists, the billing helper. */
    private static void assertTheFirstScreenStillWorks(MainActivity first) {
        assertEquals(SearchRecord.class, search(first).getClass());
        log(first);
        // Two vehicles exist, so the spinner must still be visible.
        assertEquals(View.VISIBLE, first.findViewById(R.id.spinnerActiveVeh).getVisibility());
        first.findViewById(R.id.buttonGoPro).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonBuy).performClick();
        // The expected answer to Buy in this environment is the pur_err toast.
        assertEquals(App.text(R.string.pur_err), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editingFromViewRecordLeavesTheFirstMainActivityWorking() {
        ActivityController<MainActivity> first = first();
        civic();
        trip(CAR, 5, 9, 1200, 1234.5f, "");
        ListView list = log(first.get());
        list.performItemClick(rowView(list, 0), 0, 0);
        // The first activity stops as ViewRecord comes to the front, as on a device.
        first.pause().stop();
        ActivityController<ViewRecord> view = Robolectric.buildActivity(ViewRecord.class, shadowOf(first.get()).getNextStartedActivity()).setup();
        // ViewRecord's action_save item starts a second MainActivity in edit mode.
        shadowOf(view.get()).clickMenuItem(R.id.action_save);
        view.pause().stop().destroy();
        ActivityController<MainActivity> second = App.launchController(shadowOf(view.get()).getNextStartedActivity());
        assertEquals(App.text(R.string.edit_trip), App.title(second.get()));

        // Back closes the second one; as on a device, it is destroyed after the first resumes.
        second.get().onBackPressed();
        assertTrue(second.get().isFinishing());
        second.pause();
        first.restart().resume();
        second.stop().destroy();
        assertTheFirstScreenStillWorks(first.get());
    }

    @Test
    public void editingFromSearchResultsLeavesTheFirstMainActivityWorking() {
        ActivityController<MainActivity> first = first();
        civic();
        trip(CAR, 5, 9, 1200, 1234.5f, "client visit");
        log(first.get());
        SearchRecord search = search(first.get());
        first.pause().stop();
        ((EditText) search.findViewById(R.id.editTextNotesContaining)).setText("client");
        SelectedList found = results(search);
        // Results offer only Edit and Delete; item 0 is Edit.
        AlertDialog menu = longPress(list(found), 0);
        assertArrayEquals(new CharSequence[] {App.text(R.string.edit), App.text(R.string.menu_opt_del)}, shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(0);
        ActivityController<MainActivity> second = App.launchController(shadowOf(found).getNextStartedActivity());
        assertEquals(App.text(R.string.edit_trip), App.title(second.get()));

        // Back closes the second one over SelectedList, long before the first comes back.
        second.get().onBackPressed();
        // Here the second is destroyed before the first resumes, the opposite order to the
        // ViewRecord case.
        second.pause().stop().destroy();
        first.restart().resume();
        assertTheFirstScreenStillWorks(first.get());
    }

    /** The row menu open as the device turns still edits its trip. */
    @Test
    public void logRowMenuWorksAfterRotation() {
        ActivityController<MainActivity> mc = first();
        trip(CAR, 5, 9, 1200, 1234.5f, "");
        longPress(log(mc.get()), 0);
        // The row menu is open as the device turns; after the turn item 2 still opens Home editing
        // that trip.
        MainActivity main = App.rotate(mc);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        App.settle();
        assertEquals(App.text(R.string.edit_trip), App.title(main));
        assertEquals("1200", ((EditText) main.findViewById(R.id.editTextDepOdo)).getText().toString());
    }

    /** The search's date picker and the results' row menu, each open as the device turns; the picked date outlasts a turn. */
    @Test
    public void searchAndResultDialogsWorkAfterRotation() {
        MainActivity main = launch();
        trip(CAR, 5, 9, 1200, 1234.5f, "");
        trip(CAR, 6, 9, 1234.5f, 1250, "");
        log(main);
        shadowOf(main).clickMenuItem(R.id.action_save);
        ActivityController<SearchRecord> sc = Robolectric.buildActivity(SearchRecord.class, shadowOf(main).getNextStartedActivity()).setup();
        sc.get().findViewById(R.id.editTextDate).performClick();
        // The date picker is open as the activity turns; after the turn it is fetched as the
        // latest dialog.
        App.rotate(sc);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.MARCH, 6);
        App.click(picker, DialogInterface.BUTTON_POSITIVE);
        // A second turn after picking must keep the chosen date in the field.
        SearchRecord search = App.rotate(sc);
        assertEquals("6-Mar-2024", App.text(search, R.id.editTextDate));
        // Position 2 of the date filter keeps trips departing on the picked day.
        select((Spinner) search.findViewById(R.id.spinnerDateFilter), 2, search);
        search.findViewById(R.id.buttonSearch).performClick();

        ActivityController<SelectedList> lc = Robolectric.buildActivity(SelectedList.class, shadowOf(search).getNextStartedActivity()).setup();
        longPress(list(lc.get()), 0);
        App.rotate(lc);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent edit = shadowOf(lc.get()).getNextStartedActivity();
        // The edit intent carries goto 1 and the found trips; the first is the later trip,
        // departure odometer 1234.5.
        assertEquals(1, edit.getIntExtra(App.text(R.string.BundleGoTo), 0));
        assertEquals(1234.5f, ((RecordList) edit.getParcelableExtra(App.text(R.string.BundleRL))).get(0).getDepOdo(), 0);
    }

    @Test
    public void searchOnADateFindsTheTripsThatDepartThatDay() {
        MainActivity main = launch();
        trip(CAR, 5, 9, 1200, 1234.5f, "");
        // Departs at 0:15, so the on-day search must include the very start of the day.
        trip(CAR, 6, 0, 1234.5f, 1250, "");
        trip(CAR, 7, 14, 1250, 1300, "");
        log(main);
        SearchRecord search = search(main);
        App.pickDate(search.findViewById(R.id.editTextDate), 2024, Calendar.MARCH, 6);
        assertEquals("6-Mar-2024", App.text(search, R.id.editTextDate));
        select((Spinner) search.findViewById(R.id.spinnerDateFilter), 2, search);

        ListView found = list(results(search));
        assertEquals(1, found.getAdapter().getCount());
        // 1250 - 1234.5 = 15.5 mi; 15.5 × 0.5 = 7.75, plus 2 parking gives 9.75 USD.
        assertEquals("6-Mar-2024|Home|-Office|Business|(+15.5) mi|9.75 USD", row(found, 0));

        // Position 1 finds only trips before the picked day.
        select((Spinner) search.findViewById(R.id.spinnerDateFilter), 1, search);
        found = list(results(search));
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("5-Mar-2024", ((TextView) rowView(found, 0).findViewById(R.id.textViewDate)).getText().toString());
    }

    @Test
    public void searchAfterADateLeavesThatDayOut() {
        MainActivity main = launch();
        trip(CAR, 6, 0, 1234.5f, 1250, "");
        trip(CAR, 7, 14, 1250, 1300, "");
        log(main);
        SearchRecord search = search(main);
        App.pickDate(search.findViewById(R.id.editTextDate), 2024, Calendar.MARCH, 6);
        // Position 0 keeps trips after the picked day, so the trip early on that day is left out.
        select((Spinner) search.findViewById(R.id.spinnerDateFilter), 0, search);

        ListView found = list(results(search));
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("7-Mar-2024", ((TextView) rowView(found, 0).findViewById(R.id.textViewDate)).getText().toString());
    }

    @Test
    public void searchFindsNotesWithAnyOfTheWordsForTheVehicleAndTapShowsTheTrip() {
        MainActivity main = launch();
        civic();
        trip(CAR, 5, 9, 1200, 1234.5f, "client visit");
        trip(CIVIC, 6, 9, 500, 520, "fuel stop");
        trip(CAR, 7, 9, 1234.5f, 1300, "lunch");
        log(main);
        SearchRecord search = search(main);
        ((EditText) search.findViewById(R.id.editTextNotesContaining)).setText("fuel,client");
        assertEquals(2, list(results(search)).getAdapter().getCount());

        // Position 2 of SearchRecord's vehicle spinner narrows the search to the Civic's trip.
        select((Spinner) search.findViewById(R.id.spinnerActiveVeh), 2, search);
        SelectedList found = results(search);
        assertEquals(1, list(found).getAdapter().getCount());
        list(found).performItemClick(rowView(list(found), 0), 0, 0);
        ViewRecord view = Robolectric.buildActivity(ViewRecord.class, shadowOf(found).getNextStartedActivity()).setup().get();
        assertEquals("fuel stop", App.text(view, R.id.textNotesVal));
    }

    @Test
    public void searchWithNoMatchSaysSo() {
        MainActivity main = launch();
        trip(CAR, 5, 9, 1200, 1234.5f, "client visit");
        log(main);
        SearchRecord search = search(main);
        ((EditText) search.findViewById(R.id.editTextNotesContaining)).setText("toll");
        search.findViewById(R.id.buttonSearch).performClick();

        assertEquals(App.text(R.string.no_rec_found_msg2), ShadowToast.getTextOfLatestToast());
        // No match shows no_rec_found_msg2 and starts no SelectedList.
        assertEquals(null, shadowOf(search).getNextStartedActivity());
    }
}
