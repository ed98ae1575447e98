/*
 * Checks the Home trip form (AddTrip) and how it connects to the Log list, notifications and the
 * trips table. Tests type into fields, press the start and end buttons or the save menu item, and
 * read results back: trip columns through DatabaseInterface.findRecord, the newest id from
 * Log_Table, the id of the trip in progress from the SPLoc preferences, toasts and posted
 * notifications. Helpers answer the date-time and notes dialogs, the speech recogniser and the
 * Log's long-press menu, each followed by App.settle so posted work has run before assertions.
 * Rotations go through ActivityController so edits and open dialogs are checked after recreation.
 */
package ixdavel.andriod.mileagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeTripsTest {
    /** Each test starts on a fresh install: the database helper is a static that outlives the test's application. */
    @Before
    public void freshDatabase() throws Exception {
        // The trips table must start empty, since lastRow and the first-row checks count from a
        // new database.
        App.newInstall();
    }

    @Test
    public void startThenEndLogsTheTrip() {
        MainActivity main = App.launch();
        // Starting with only a departure reading of 100 creates a row and records its id as the
        // trip in progress.
        type(main, R.id.editTextDepOdo, "100");
        click(main, R.id.fabStartTrip);

        int row = tripInProgress();
        assertTrue(row > 0);
        assertEquals(App.text(R.string.trip_started), ShadowToast.getTextOfLatestToast());
        // The arrival reading and time stay 0 until the trip is ended.
        assertEquals(0, trip(row, "arrodo"), 0);
        assertEquals(0, trip(row, "arrdate"), 0);
        Notification n = notification();
        assertEquals(App.text(R.string.trip_in_progress), n.extras.getString(Notification.EXTRA_TITLE));
        // The in-progress notification carries exactly one action, End.
        assertEquals(1, n.actions.length);
        assertEquals(App.text(R.string.end_trip), n.actions[0].title.toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutEndTripFAB).getVisibility());

        type(main, R.id.editTextArrOdo, "130");
        type(main, R.id.EditTextParking, "2");
        type(main, R.id.EditTextToll, "1");
        // The rate is read from the form so the expected deduction follows whatever default the
        // form shows.
        float rate = Float.valueOf(App.text(main, R.id.EditTextTaxDeductionRateVal));
        click(main, R.id.fabEndTrip);

        // Deduction = distance (130 - 100 = 30) times rate plus parking 2 plus toll 1; e.g. a rate
        // of 0.5 gives 18.00. The US locale keeps a decimal point so Float.valueOf can parse the
        // result.
        String deduction = String.format(Locale.US, "%.2f", 30 * rate + 3);
        assertEquals(App.text(R.string.usd), App.text(main, R.id.textViewTaxDeductionAmountUnits)); // was left blank
        assertEquals(130, trip(row, "arrodo"), 0);
        assertEquals(Float.valueOf(deduction), trip(row, "taxded"), 0.001);
        assertTrue(trip(row, "arrdate") > 0);
        // Ending clears the trip in progress and removes its notification.
        assertEquals(0, tripInProgress());
        assertEquals(App.text(R.string.trip_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(0, notifications().size());
    }

    /** The slip: the ended trip stayed on the form in edit mode, and Start rewrote it. */
    @Test
    public void startAfterEndInsertsANewTrip() {
        // The first trip runs from 7300 to 7342 and is ended before the next start.
        MainActivity main = App.launch();
        type(main, R.id.editTextDepOdo, "7300");
        type(main, R.id.ACEditTextDepLoc, "Elm Court");
        click(main, R.id.fabStartTrip);
        int first = tripInProgress();
        type(main, R.id.editTextArrOdo, "7342");
        type(main, R.id.ACEditTextArrLoc, "Bay Market");
        click(main, R.id.fabEndTrip);

        // After ending, the arrival reading 7342 is carried into the departure field for the next
        // trip.
        assertEquals("7342", App.text(main, R.id.editTextDepOdo));
        type(main, R.id.ACEditTextDepLoc, "Bay Market");
        click(main, R.id.fabStartTrip);

        // The second start must insert row first + 1 and leave the first row's readings as they
        // were.
        assertEquals(first + 1, tripInProgress());
        assertEquals(7300, trip(first, "depodo"), 0);
        assertEquals(7342, trip(first, "arrodo"), 0);
        assertEquals("Bay Market", tripText(first + 1, "deploc"));
    }

    /** The slip: each picked time kept the wall clock's seconds and milliseconds. */
    @Test
    public void pickedTimesAreWholeMinutes() {
        MainActivity main = App.launch();
        type(main, R.id.editTextDepOdo, "100");
        type(main, R.id.editTextArrOdo, "130");
        // Departure today at 10:00, arrival today at 12:30, a 150-minute gap.
        pickDateTime(main, R.id.editTextDepDate, 0, 10, 0);
        pickDateTime(main, R.id.editTextArrDate, 0, 12, 30);
        save(main);

        int row = lastRow();
        // The departure time must be a whole minute, with no leftover seconds or milliseconds.
        assertEquals(0, (long) trip(row, "depdate") % 60000);
        // 150 minutes is 150 * 60000 = 9,000,000 ms.
        assertEquals(150 * 60000, (long) (trip(row, "arrdate") - trip(row, "depdate")));
    }

    /** The slip: the builder was kept from onCreate, so each notice added one more End action. */
    @Test
    public void savingAgainATripInProgressKeepsOneEndAction() {
        MainActivity main = App.launch();
        type(main, R.id.editTextDepOdo, "100");
        click(main, R.id.fabStartTrip);

        // A new launch opens the trip in progress, so this save updates the row instead of
        // inserting one.
        main = App.launch();
        type(main, R.id.EditTextToll, "1");
        save(main);

        assertEquals(App.text(R.string.rec_upd_suc), ShadowToast.getTextOfLatestToast());
        // The rebuilt notification still carries exactly one action.
        assertEquals(1, notification().actions.length);
    }

    @Test
    public void savedFormIsInsertedAndListedInLog() {
        MainActivity main = App.launch();
        // saveTrip dates the arrival tomorrow, so the trip is complete and not left in progress.
        int row = saveTrip(main, "100", "130", "Home", "Office");

        // A completed save moves to the Log screen.
        assertTrue(App.screen(main) instanceof FuelLog);
        assertEquals(App.text(R.string.log), App.title(main));
        assertEquals(App.text(R.string.trip_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(130, trip(row, "arrodo"), 0);
        assertEquals(0, tripInProgress());
        // The Log lists only the new trip, showing its departure place.
        ListView log = ((FuelLog) App.screen(main)).getListView();
        assertEquals(1, log.getCount());
        assertEquals("Home", ((TextView) log.getChildAt(0).findViewById(R.id.textViewDepLoc)).getText().toString());
    }

    @Test
    public void formChecksRefuseBadTripsWithTheirToast() {
        // Each case is refused with its own toast: an empty or lone "." departure gives msg1; a
        // lone "." or 0 arrival gives msg2; an arrival of 90 below the 100 departure gives msg3;
        // an arrival dated yesterday gives msg4.
        MainActivity main = App.launch();
        type(main, R.id.editTextDepOdo, "");
        type(main, R.id.editTextArrOdo, "130");
        refused(main, R.string.invalid_at_msg1);
        type(main, R.id.editTextArrOdo, "");
        type(main, R.id.editTextDepOdo, ".");
        refused(main, R.string.invalid_at_msg1);
        type(main, R.id.editTextDepOdo, "100");
        type(main, R.id.editTextArrOdo, "."); // the distance watcher crashed on a lone point
        refused(main, R.string.invalid_at_msg2);
        type(main, R.id.editTextArrOdo, "130");
        type(main, R.id.editTextDepOdo, ".");
        refused(main, R.string.invalid_at_msg1);
        type(main, R.id.editTextDepOdo, "100");
        type(main, R.id.editTextArrOdo, "0");
        refused(main, R.string.invalid_at_msg2);
        type(main, R.id.editTextArrOdo, "90");
        refused(main, R.string.invalid_at_msg3);
        type(main, R.id.editTextArrOdo, "130");
        pickDateTime(main, R.id.editTextArrDate, -1, 12, 0);
        refused(main, R.string.invalid_at_msg4);

        // No refused save writes a row or leaves the form.
        assertTrue(App.screen(main) instanceof AddTrip);
        assertEquals(0, lastRow());
    }

    /** The slips: a comma decimal, which the save takes as a point, crashed the distance watcher and left parking out of the deduction. */
    @Test
    public void commaDecimalsCountInDistanceAndDeduction() {
        MainActivity main = App.launch();
        type(main, R.id.editTextDepOdo, "100");
        // "130,5" is read as 130.5, so the distance shows 30.5.
        type(main, R.id.editTextArrOdo, "130,5");
        type(main, R.id.EditTextParking, "2,5");
        float rate = Float.valueOf(App.text(main, R.id.EditTextTaxDeductionRateVal));
        assertEquals("30.5", App.text(main, R.id.textViewDistTraveledVal));
        save(main);
        assertEquals(130.5, trip(lastRow(), "arrodo"), 0.001);
        // The parking "2,5" counts as 2.5; e.g. a rate of 0.5 gives 15.25 + 2.5 = 17.75.
        assertEquals(30.5 * rate + 2.5, trip(lastRow(), "taxded"), 0.01);
    }

    /** The slip: opened with no intent extras (as over a restored launch) while a trip was in progress, Home crashed. */
    @Test
    public void homeWithNoExtrasOpensTheTripInProgress() {
        MainActivity main = App.launch();
        type(main, R.id.editTextDepOdo, "100");
        click(main, R.id.fabStartTrip);

        // The plain launcher intent carries no extras; AddTrip is attached again under the tag
        // "ADDTRIP" so it must find the trip in progress by itself.
        main.setIntent(App.launcher());
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, new AddTrip(), "ADDTRIP").commit();
        App.settle();
        // The form opens the trip in progress in edit mode, with the End button shown.
        assertEquals(App.text(R.string.edit_trip), App.title(main));
        assertEquals("100", App.text(main, R.id.editTextDepOdo));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutEndTripFAB).getVisibility());
    }

    /** The slip: the date and notes dialogs could not be made again when the device turned. */
    @Test
    public void turningTheDeviceKeepsTheEditAndItsOpenDialogs() {
        ActivityController<MainActivity> controller = App.launchController();
        MainActivity main = controller.get();
        int row = saveTrip(main, "100", "130", "Home", "Office");
        // Long-press menu item 2 opens the newest trip for editing.
        logMenu(main, 2);

        // The arrival date dialog is opened before the rotation and answered afterwards, so it
        // must be recreated.
        click(main, R.id.editTextArrDate);
        main = App.rotate(controller);
        assertEquals(App.text(R.string.edit_trip), App.title(main));
        assertEquals("130", App.text(main, R.id.editTextArrOdo));
        answerDateTime(2, 18, 45);
        save(main);
        Calendar arrival = Calendar.getInstance();
        arrival.add(Calendar.DATE, 2);
        // Compared in whole minutes: the arrival is two days ahead at 18:45.
        assertEquals(App.at(arrival.get(Calendar.YEAR), arrival.get(Calendar.MONTH), arrival.get(Calendar.DAY_OF_MONTH), 18, 45) / 60000, (long) trip(row, "arrdate") / 60000);

        logMenu(main, 2);
        click(main, R.id.EditTextNotes);
        main = App.rotate(controller);
        // After the rotation, the latest dialog is the recreated notes dialog.
        AlertDialog notes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) notes.findViewById(R.id.EditTextNotes)).setText("client visit");
        App.click(notes, DialogInterface.BUTTON_POSITIVE);
        assertEquals("client visit", App.text(main, R.id.EditTextNotes));
        save(main);
        assertEquals("client visit", tripText(row, "notes"));
    }

    @Test
    public void notesDialogAndMicsFillTheirFields() {
        MainActivity main = App.launch();
        // The mic inside the notes dialog fills the dialog's text, and OK copies it into the
        // form's Notes field.
        click(main, R.id.EditTextNotes);
        AlertDialog notes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        notes.findViewById(R.id.imageViewMicNotes).performClick();
        speak(main, "client visit");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle();
        assertEquals("client visit", App.text(main, R.id.EditTextNotes));

        click(main, R.id.imageViewMicDepOdo);
        // Spoken digits "12 345" reach the odometer field as "12345".
        speak(main, "12 345");
        assertEquals("12345", App.text(main, R.id.editTextDepOdo));
        click(main, R.id.imageViewMicDepLoc);
        speak(main, "Main Street");
        assertEquals("Main Street", App.text(main, R.id.ACEditTextDepLoc));
        click(main, R.id.imageViewMicArrOdo);
        // A spoken non-number is rejected with a toast that starts with the words heard, and the
        // field stays empty.
        speak(main, "ten");
        assertEquals("ten" + App.text(R.string.invalid_no_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("", App.text(main, R.id.editTextArrOdo));
    }

    @Test
    public void notificationOpensTheTripInProgressAndItsEndActionEndsIt() {
        MainActivity main = App.launch();
        type(main, R.id.editTextDepOdo, "100");
        click(main, R.id.fabStartTrip);
        int row = tripInProgress();
        Notification n = notification();

        // The notification's content intent relaunches Home on the trip in progress.
        main = App.launch(shadowOf(n.contentIntent).getSavedIntent());
        assertTrue(App.screen(main) instanceof AddTrip);
        assertEquals("100", App.text(main, R.id.editTextDepOdo));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutEndTripFAB).getVisibility());

        // End taps the End button a second after Home opens; with no GPS distance (Play services
        // absent) the arrival reading is still asked for, and the arrival time is already stamped.
        main = App.launch(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertEquals(App.text(R.string.invalid_at_msg2), ShadowToast.getTextOfLatestToast());
        assertTrue(App.text(main, R.id.editTextArrDate).length() > 0);
        // Filling the missing arrival reading lets End finish the trip.
        type(main, R.id.editTextArrOdo, "120");
        click(main, R.id.fabEndTrip);

        assertEquals(120, trip(row, "arrodo"), 0);
        assertTrue(trip(row, "arrdate") > 0);
        assertEquals(0, tripInProgress());
        assertEquals(0, notifications().size());
    }

    @Test
    public void tripCompleteNotificationOpensTheLogOnlyOnce() {
        // The trip-complete extra opens the Log first.
        ActivityController<MainActivity> mc = App.launchController(new Intent(App.context(), MainActivity.class)
                .putExtra(App.text(R.string.BundleTripCompleteNoti), true));
        assertTrue(App.screen(mc.get()) instanceof FuelLog);
        // After moving to Reports, the rotation must not bring back the Log, so the extra acts
        // once.
        App.openRow(mc.get(), 2);
        MainActivity main = App.rotate(mc);
        assertTrue(App.screen(main) instanceof Reports);
        assertEquals(App.text(R.string.reports), App.title(main));
    }

    @Test
    public void editFromLogLongPressUpdatesTheRow() {
        MainActivity main = App.launch();
        int row = saveTrip(main, "100", "130", "Home", "Office");

        // Menu item 2 is Edit, which opens the saved trip with its arrival reading of 130.
        logMenu(main, 2);
        assertEquals(App.text(R.string.edit_trip), App.title(main));
        assertEquals("130", App.text(main, R.id.editTextArrOdo));
        type(main, R.id.editTextArrOdo, "150");
        save(main);

        assertEquals(150, trip(row, "arrodo"), 0);
        // The newest id is unchanged, so the edit updated the row in place.
        assertEquals(row, lastRow());
        assertTrue(App.screen(main) instanceof FuelLog);
    }

    /** The slip: the edit was stored under the active vehicle. */
    @Test
    public void editKeepsTheTripsVehicle() {
        // add returns the new row id as a long.
        int row = (int) App.trip(App.text(R.string.def_car), App.at(2026, Calendar.MARCH, 5, 9, 0), 30, 100, 130).add();
        // Adds a second vehicle and makes it active before the edit, so the check below shows the
        // trip keeps its own vehicle.
        new DatabaseInterface(App.context()).addVeh("Skoda", "Octavia", "", "", "", "", "", "");
        MainActivity main = App.launch();
        Spinner active = (Spinner) main.findViewById(R.id.spinnerActiveVeh);
        active.setSelection(MainActivity.vehid.indexOf("Skoda Octavia"));
        App.frames(main);
        App.openRow(main, 1);

        logMenu(main, 2);
        type(main, R.id.EditTextNotes, "client visit");
        save(main);

        assertEquals("client visit", tripText(row, "notes"));
        assertEquals(App.text(R.string.def_car), tripText(row, "vehid"));
    }

    @Test
    public void deleteFromViewRecordMenuRemovesTheRow() {
        MainActivity main = App.launch();
        int row = saveTrip(main, "100", "130", "Home", "Office");
        ListView log = ((FuelLog) App.screen(main)).getListView();
        // Tapping the row starts ViewRecord; its action_add item leads back to a delete screen
        // titled delete_trip, where save deletes.
        log.performItemClick(log.getChildAt(0), 0, 0);
        ViewRecord view = Robolectric.buildActivity(ViewRecord.class, shadowOf(main).getNextStartedActivity()).setup().get();
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));

        main = App.launch(shadowOf(view).getNextStartedActivity());
        assertEquals(App.text(R.string.delete_trip), App.title(main));
        save(main);

        // trip returns -1 once the row is gone.
        assertEquals(-1, trip(row, "arrodo"), 0);
        assertEquals(App.text(R.string.rec_del_suc), ShadowToast.getTextOfLatestToast());
        assertTrue(App.screen(main) instanceof FuelLog);
    }

    @Test
    public void returnAndCopyTripsAddRowsKeepingTheDistance() {
        MainActivity main = App.launch();
        // Departure is yesterday at noon and arrival tomorrow at noon, with a 100 to 130 reading.
        pickDateTime(main, R.id.editTextDepDate, -1, 12, 0);
        saveTrip(main, "100", "130", "Home", "Office");

        // Menu item 0 makes a return trip: places swap and the readings continue from 130 by the
        // same 30, ending at 160.
        logMenu(main, 0);
        save(main);
        int back = lastRow();
        assertEquals("Office", tripText(back, "deploc"));
        assertEquals("Home", tripText(back, "arrloc"));
        assertEquals(130, trip(back, "depodo"), 0);
        assertEquals(160, trip(back, "arrodo"), 0);

        // Menu item 1 copies the newest row, the return trip, keeping its places and adding
        // another 30: 160 to 190.
        logMenu(main, 1);
        save(main);
        int copy = lastRow();
        assertTrue(copy > back);
        assertEquals("Office", tripText(copy, "deploc"));
        assertEquals("Home", tripText(copy, "arrloc"));
        assertEquals(160, trip(copy, "depodo"), 0);
        assertEquals(190, trip(copy, "arrodo"), 0);
    }

    // ---- driving helpers ----

    private static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private static void click(MainActivity main, int id) {
        // settle lets listeners and posted dialogs run before the caller reads them.
        main.findViewById(id).performClick();
        App.settle();
    }

    private static void save(MainActivity main) {
        // Save goes through onOptionsItemSelected with a RoboMenuItem, without needing a drawn
        // menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        App.settle();
    }

    private static void refused(MainActivity main, int toast) {
        save(main);
        // Only the latest toast is read, so each call checks the toast from its own save.
        assertEquals(App.text(toast), ShadowToast.getTextOfLatestToast());
    }

    /** Answers the speech recogniser the app started with {@code words}. */
    private static void speak(MainActivity main, String words) {
        // peek leaves the recogniser intent queued; receiveResult then answers it with RESULT_OK
        // and the words as the only result.
        Intent asked = shadowOf(main).peekNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> results = new ArrayList<>(Arrays.asList(words));
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        App.settle();
    }

    /** Fills the form, picks an arrival tomorrow and saves; returns the new row. */
    private static int saveTrip(MainActivity main, String depOdo, String arrOdo, String depLoc, String arrLoc) {
        type(main, R.id.editTextDepOdo, depOdo);
        type(main, R.id.editTextArrOdo, arrOdo);
        type(main, R.id.ACEditTextDepLoc, depLoc);
        type(main, R.id.ACEditTextArrLoc, arrLoc);
        // Arrival is set to tomorrow at noon, after the default departure, so the trip saves as
        // complete.
        pickDateTime(main, R.id.editTextArrDate, 1, 12, 0);
        save(main);
        return lastRow();
    }

    /** Answers the date field's picker with today plus {@code days}, at hour:minute. */
    private static void pickDateTime(MainActivity main, int field, int days, int hour, int minute) {
        click(main, field);
        answerDateTime(days, hour, minute);
    }

    /** Answers the date picker on screen with today plus {@code days}, at hour:minute. */
    private static void answerDateTime(int days, int hour, int minute) {
        // Reads whichever dialog was shown last, so it works for a dialog recreated by a rotation.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        ((DatePicker) dialog.findViewById(R.id.datePicker1))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // setCurrentHour and setCurrentMinute set the time; the date picker was set to today plus
        // days.
        TimePicker time = (TimePicker) dialog.findViewById(R.id.timePicker1);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle();
    }

    /** Long-presses the newest row of the Log on screen and picks menu item {@code item}. */
    private static void logMenu(MainActivity main, int item) {
        // Child 0 is the row the logMenu comment calls the newest; the long-press listener is
        // called directly and its menu is answered by position.
        ListView log = ((FuelLog) App.screen(main)).getListView();
        log.getOnItemLongClickListener().onItemLongClick(log, log.getChildAt(0), 0, 0);
        App.settle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        App.settle();
    }

    private static int lastRow() {
        // The table's newest id; with no rows max returns null, read as 0, as the form-check test
        // expects.
        Cursor c = DatabaseHelper.getInstance(App.context()).getReadableDatabase()
                .rawQuery("select max(_id) from Log_Table", null);
        // The cursor is closed even if the read fails.
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    private static String tripText(int row, String column) {
        Cursor c = new DatabaseInterface(App.context()).findRecord(row);
        try {
            // Null when no row has this id.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        } finally {
            c.close();
        }
    }

    private static int tripInProgress() {
        // The SPLoc preferences hold the id of the trip in progress; 0 when none.
        return App.context().getSharedPreferences(App.text(R.string.SPLoc), Context.MODE_PRIVATE)
                .getInt(App.text(R.string.SPCTripInProgress), 0);
    }

    /** The trip's column as a number; -1 when the row is gone. */
    private static double trip(int row, String column) {
        Cursor c = new DatabaseInterface(App.context()).findRecord(row);
        try {
            // Reads the column as a double; -1 marks a missing row.
            return c.moveToFirst() ? c.getDouble(c.getColumnIndex(column)) : -1;
        } finally {
            c.close();
        }
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // All notifications posted through the manager, read from its shadow.
        return shadowOf(nm).getAllNotifications();
    }

    private static Notification notification() {
        List<Notification> all = notifications();
        // Exactly one notification must be posted, or the test fails here.
        assertEquals(1, all.size());
        return all.get(0);
    }
}
