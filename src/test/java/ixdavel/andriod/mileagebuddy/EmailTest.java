/*
 * Checks the Email screen, drawer row 4, which sends chosen trip fields to a mail app through a
 * chooser. Trips are inserted with App.trip, and a resolver entry for mailto links gives the send
 * intent a package to target. Each test picks a vehicle, a date range and check boxes, presses the
 * save menu item, and then checks either the chooser's inner intent, a refusal toast, the boxes
 * remembered on the next visit, or the picker and range after a rotation through
 * ActivityController.
 */
package ixdavel.andriod.mileagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class EmailTest {
    /**
     * Lists every field check box on the screen; the remember test walks all of them, and the
     * label test compares every pair.
     */
    private static final int[] BOXES = {R.id.checkBoxEmailType, R.id.checkBoxEmailDepDate, R.id.checkBoxEmailDepOdo,
            R.id.checkBoxEmailDepLoc, R.id.checkBoxEmailArrDate, R.id.checkBoxEmailArrOdo, R.id.checkBoxEmailArrLoc,
            R.id.checkBoxEmailDistTraveled, R.id.checkBoxEmailTimeTraveled, R.id.checkBoxEmailTaxDeductionRate,
            R.id.checkBoxEmailParking, R.id.checkBoxEmailToll, R.id.checkBoxEmailTaxDeductionAmount, R.id.checkBoxEmailNotes};

    /** The app keeps one database helper for its process; each test starts on a new database. */
    @Before
    public void newDatabase() throws Exception {
        // A new install per test gives an empty trip table, so only the trips a test adds fall in
        // its range.
        App.newInstall();
    }

    @Test
    public void sendOffersMailAppsTheChosenFieldsOfTheVehicleTripsInTheRange() {
        MainActivity main = App.launch();
        // Registers a mail app for a SENDTO mailto intent; the send intent must name this package,
        // as checked below.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@domain.com", null)), mail);
        String car = App.text(R.string.def_car);
        // The odometer pair fixes the distance: 150 - 100 = 50, the value listed in the body. The
        // Van trip differs by vehicle and the April trip lies outside the range, so neither is
        // sent.
        App.trip(car, App.at(2024, Calendar.MARCH, 10, 9, 0), 90, 100, 150).places("Home", "Office").type("Business").rate(0.5f)
                .parking(2).notes("client visit").add();
        App.trip(car, App.at(2024, Calendar.MARCH, 12, 14, 0), 45, 150, 160).places("Home", "Office").type("Personal").add();
        App.trip("Van", App.at(2024, Calendar.MARCH, 11, 9, 0), 60, 0, 500).places("Home", "Office").type("Charity").rate(0.1f).add();
        App.trip(car, App.at(2024, Calendar.APRIL, 2, 9, 0), 60, 160, 170).places("Home", "Office").type("Medical").rate(0.2f).add();

        // Index 1 of the vehicle spinner selects the default car named in the subject; with no
        // selection, as in the rotation test, the subject names all_vehicles.
        App.openRow(main, 4);
        ((Spinner) main.findViewById(R.id.spinnerActiveVeh)).setSelection(1);
        App.frames(main);
        // March 1 to March 31 covers the trips on the 10th and 12th but excludes April 2.
        pick(main.findViewById(R.id.editTextFromDate), 2024, Calendar.MARCH, 1);
        pick(main.findViewById(R.id.editTextToDate), 2024, Calendar.MARCH, 31);
        tick(main, R.id.checkBoxEmailType, R.id.checkBoxEmailDepOdo, R.id.checkBoxEmailDistTraveled,
                R.id.checkBoxEmailParking, R.id.checkBoxEmailNotes);
        // The save menu item performs the send.
        shadowOf(main).clickMenuItem(R.id.action_save);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("com.example.mail", send.getPackage());
        assertEquals("Data for My Car from 1,Mar 2024 to 31,Mar 2024", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // No-break spaces in the text are turned into plain spaces so the body compares with the
        // literal below.
        String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().replace('\u00a0', ' ');
        // Each trip is a date line followed by its ticked fields, with the odometer under the
        // departure heading. The personal trip has no parking, so 0.00 shows, and its notes are
        // empty; its distance is 160 - 150 = 10. The footnote closes the body.
        assertEquals("10,Mar 2024\n  Type: Business\n  " + App.text(R.string.departure) + "\n    Odometer: 100\n"
                + "  " + App.text(R.string.dist_traveled) + ": 50\n  Parking: 2.00\n  Notes: client visit\n\n"
                + "12,Mar 2024\n  Type: Personal\n  " + App.text(R.string.departure) + "\n    Odometer: 150\n"
                + "  " + App.text(R.string.dist_traveled) + ": 10\n  Parking: 0.00\n  Notes: \n\n"
                + App.text(R.string.footnote_for_email), body.trim());
    }

    @Test
    public void tickedFieldsAreRememberedForTheNextVisit() {
        MainActivity main = App.launch();
        App.openRow(main, 4);
        // Ticks three boxes, then unticks Notes, so only DepDate and Toll should remain ticked
        // when the screen is left and reopened.
        tick(main, R.id.checkBoxEmailDepDate, R.id.checkBoxEmailToll, R.id.checkBoxEmailNotes);
        ((CheckBox) main.findViewById(R.id.checkBoxEmailNotes)).setChecked(false);

        App.openRow(main, 0);
        App.openRow(main, 4);
        for (int box : BOXES) {
            boolean ticked = box == R.id.checkBoxEmailDepDate || box == R.id.checkBoxEmailToll;
            assertEquals(label(main, box), ticked, ((CheckBox) main.findViewById(box)).isChecked());
        }
        // Labels are kept in one string and found with contains: none may hold another.
        for (int a : BOXES) {
            for (int b : BOXES) {
                assertTrue(a == b || !label(main, a).contains(label(main, b)));
            }
        }
    }

    @Test
    public void sendRefusesWithoutBothDatesOrAField() {
        MainActivity main = App.launch();
        // Clears intents queued by the launch so the final assertNull only sees what the send
        // starts.
        shadowOf(main).clearNextStartedActivities();
        App.openRow(main, 4);
        tick(main, R.id.checkBoxEmailType);
        pick(main.findViewById(R.id.editTextFromDate), 2024, Calendar.MARCH, 1);
        // With only the start date set, the send is refused with email_user_err.
        shadowOf(main).clickMenuItem(R.id.action_save);
        assertEquals(App.text(R.string.email_user_err), ShadowToast.getTextOfLatestToast());

        // Both dates are now set but no box is ticked; resetting toasts ensures the second
        // assertion sees a new toast rather than the first one.
        pick(main.findViewById(R.id.editTextToDate), 2024, Calendar.MARCH, 31);
        ((CheckBox) main.findViewById(R.id.checkBoxEmailType)).setChecked(false);
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.action_save);
        assertEquals(App.text(R.string.email_user_err), ShadowToast.getTextOfLatestToast());
        // Neither refusal starts a chooser.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sendWithNoTripInTheRangeSaysSo() {
        MainActivity main = App.launch();
        shadowOf(main).clearNextStartedActivities();
        // The only trip is dated April 2, outside the March range, so the send shows
        // no_rec_for_email and starts nothing.
        App.trip(App.text(R.string.def_car), App.at(2024, Calendar.APRIL, 2, 9, 0), 60, 0, 10).places("Home", "Office")
                .type("Business").rate(0.5f).add();
        App.openRow(main, 4);
        tick(main, R.id.checkBoxEmailType);
        pick(main.findViewById(R.id.editTextFromDate), 2024, Calendar.MARCH, 1);
        pick(main.findViewById(R.id.editTextToDate), 2024, Calendar.MARCH, 31);
        shadowOf(main).clickMenuItem(R.id.action_save);

        assertEquals(App.text(R.string.no_rec_for_email), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The date picker open as the device turns comes back and sets its date. */
    @Test
    public void datePickerWorksAfterRotation() {
        // A controller is needed so App.rotate can recreate the activity.
        ActivityController<MainActivity> mc = App.launchController();
        App.openRow(mc.get(), 4);
        mc.get().findViewById(R.id.editTextFromDate).performClick();
        App.rotate(mc);
        // The latest dialog after the rotation is the picker brought back with the new activity.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.MARCH, 1);
        App.click(picker, DialogInterface.BUTTON_POSITIVE);
        assertFalse(picker.isShowing());
        // The field shows the picked date as day-month-year, e.g. "1-Mar-2024".
        assertEquals("1-Mar-2024", App.text(mc.get(), R.id.editTextFromDate));
    }

    /** The picked range is kept across a turn, not only the text of its fields. */
    @Test
    public void pickedRangeIsKeptAcrossRotation() {
        ActivityController<MainActivity> mc = App.launchController();
        App.trip(App.text(R.string.def_car), App.at(2024, Calendar.MARCH, 10, 9, 0), 90, 100, 150).places("Home", "Office")
                .type("Business").add();
        App.openRow(mc.get(), 4);
        pick(mc.get().findViewById(R.id.editTextFromDate), 2024, Calendar.MARCH, 1);
        pick(mc.get().findViewById(R.id.editTextToDate), 2024, Calendar.MARCH, 31);
        tick(mc.get(), R.id.checkBoxEmailType);
        // App.rotate returns the new activity; the range must survive for the subject to read 1
        // Mar to 31 Mar, and because no vehicle was picked it names all_vehicles.
        MainActivity main = App.rotate(mc);
        // Clears intents from the recreation so the next started activity is the chooser.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(R.id.action_save);

        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Data for " + App.text(R.string.all_vehicles) + " from 1,Mar 2024 to 31,Mar 2024", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static void tick(MainActivity main, int... boxes) {
        for (int box : boxes) {
            // performClick toggles the box, so naming one twice leaves it unticked.
            main.findViewById(box).performClick();
        }
    }

    private static String label(MainActivity main, int box) {
        return ((CheckBox) main.findViewById(box)).getText().toString();
    }

    /** Picks a date; the picker closes. */
    private static void pick(View field, int year, int month, int day) {
        // App.pickDate returns the dialog it answered, which must be closed by then.
        assertFalse(App.pickDate(field, year, month, day).isShowing());
    }
}
