/*
 * Robolectric tests of the automatic trip feature: the auto-start checkbox and its fifteen-day
 * trial, travel schedules entered through AddSchedule, the services that take activity-recognition
 * and location results, address lookup, and the boot and expiry receivers. Each test drives real
 * screens through App's helpers, or calls a service or receiver directly with an intent built as
 * Play services would send it. It then checks toasts, the SPAuto and SPLoc preferences,
 * notifications and alarms. The private helpers reach the schedule list through drawer row 6 and
 * fill AddSchedule through its time pickers and its save menu item. After each test the static
 * database helper is reset, so the next test starts from an empty install.
 */
package ixdavel.andriod.mileagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {
    /**
     * One day in milliseconds, 86,400,000. The 24L makes it a long, so trial offsets such as 15 *
     * DAY are computed in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    // --- The switch and its trial ---

    @Test
    public void firstTurnOnStopsAtThePlayServicesCheckAndUnticksOnce() {
        MainActivity main = App.launch();
        CheckBox box = autoStartBox(main);
        // The dialog count is taken before the tap, so the check below is that exactly one new
        // dialog appeared, whatever the launch itself showed.
        int dialogs = ShadowDialog.getShownDialogs().size();

        box.performClick();
        // Ten seconds of looper time lets any delayed posts from the tap run before the asserts.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        // No Play services here: its error dialog, once; the trial has not started.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertFalse(box.isChecked());
        assertNull(ShadowToast.getLatestToast());
        // The first-use date is missing, and SPCGPSAutoStart is false when its default is false,
        // so neither was written by the refused turn-on.
        assertFalse(spAuto().contains(App.text(R.string.SPCFirstPopUpDate)));
        assertFalse(spAuto().getBoolean(App.text(R.string.SPCGPSAutoStart), false));
    }

    @Test
    public void turningOnFifteenDaysAfterTheFirstUseShowsTrialPeriodUp() {
        // The first use is seeded straight into SPAuto, 14 days before now, instead of going
        // through the UI.
        spAuto().edit().putLong(App.text(R.string.SPCFirstPopUpDate), System.currentTimeMillis() - 14 * DAY).apply();
        MainActivity main = App.launch();
        CheckBox box = autoStartBox(main);

        box.performClick();   // day 14: still inside the trial
        App.settle();
        // The dialog fragment is looked up by its tag; on day 14 none is added.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Trial Period Up"));

        // Moving the first use back one more day crosses the limit. These two cases show that 14
        // days counts as inside the trial and 15 counts as over.
        spAuto().edit().putLong(App.text(R.string.SPCFirstPopUpDate), System.currentTimeMillis() - 15 * DAY).apply();
        int dialogs = ShadowDialog.getShownDialogs().size();
        box.performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        DialogFragment up = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Trial Period Up");
        assertEquals(App.text(R.string.trial_period_up), shadowOf((AlertDialog) up.getDialog()).getMessage().toString());
        // Exactly one new dialog: the trial-up message and not also the Play services error.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertFalse(box.isChecked());
        assertNull(ShadowToast.getLatestToast());
    }

    // --- Schedules ---

    @Test
    public void addScheduleRefusesIncompleteFormsThenAddsAndListsIt() {
        MainActivity main = App.launch();
        // On a new install the list holds a single row, and its last row opens an empty
        // AddSchedule. After one save the list has two rows, with the new schedule first.
        AddSchedule add = openSchedule(main, lastRow(main));

        // Validation runs in a fixed order: days first, then whether a time is set, then that the
        // start comes before the end. Each step is reached by satisfying the one before it.
        save(add);
        assertEquals(App.text(R.string.no_days_err), ShadowToast.getTextOfLatestToast());
        add.mon.performClick();
        save(add);
        assertEquals(App.text(R.string.no_time_err), ShadowToast.getTextOfLatestToast());
        pickTime(add, add.ed_from, 10, 0);
        // An end of 9:30 before a start of 10:00 trips the third check.
        pickTime(add, add.ed_to, 9, 30);
        save(add);
        assertEquals(App.text(R.string.from_time_greater_err), ShadowToast.getTextOfLatestToast());
        // A refused save leaves the form open for correction.
        assertFalse(add.isFinishing());

        pickTime(add, add.ed_to, 14, 5);
        save(add);
        assertEquals(App.text(R.string.add_sched), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());

        ListView list = scheduleList(main);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(firstType(), rowText(list, 0, R.id.textViewType));
        // Times are shown on a 12-hour clock, so 14:05 reads "2:05 PM".
        assertEquals("10:00 AM - 2:05 PM", rowText(list, 0, R.id.textViewTime));
        // Only Monday was ticked, so the days column holds just its short name.
        assertEquals("Mon", rowText(list, 0, R.id.textViewDays));
    }

    @Test
    public void scheduleOverlappingAnotherOnTheSameDayIsRefusedWithItsType() {
        MainActivity main = App.launch();
        addSchedule(main, 9, 0, 10, 0);

        // The same slot, and one that shares its end, clash on Monday; another day does not.
        AddSchedule same = openSchedule(main, lastRow(main));
        same.mon.performClick();
        pickTime(same, same.ed_from, 9, 0);
        pickTime(same, same.ed_to, 10, 0);
        save(same);
        // The refusal toast ends with the type of the clashing schedule. A new schedule takes the
        // first trip type, which is the one firstType reads.
        assertEquals(App.text(R.string.day_time_combi_exists) + firstType(), ShadowToast.getTextOfLatestToast());

        AddSchedule after = openSchedule(main, lastRow(main));
        // Tuesday and Monday are both ticked. The 10:00–11:00 slot only touches the existing
        // 9:00–10:00 one at 10:00, yet it still clashes on Monday.
        after.tue.performClick();
        after.mon.performClick();
        pickTime(after, after.ed_from, 10, 0);
        pickTime(after, after.ed_to, 11, 0);
        save(after);
        assertEquals(App.text(R.string.day_time_combi_exists) + firstType(), ShadowToast.getTextOfLatestToast());
        // A second tap unticks Monday, which leaves Tuesday alone, and the same times are then
        // accepted.
        after.mon.performClick();
        save(after);
        assertEquals(App.text(R.string.add_sched), ShadowToast.getTextOfLatestToast());
        // Three rows: the two schedules and the row that adds a new one.
        assertEquals(3, scheduleList(main).getAdapter().getCount());
    }

    @Test
    public void tappingAScheduleEditsItAndItsMenuDeletesIt() {
        MainActivity main = App.launch();
        addSchedule(main, 9, 0, 10, 0);

        // Row 0 is the saved schedule, and tapping it opens AddSchedule filled with its values.
        AddSchedule edit = openSchedule(main, 0);
        assertEquals("9:00 AM", edit.ed_from.getText().toString());
        pickTime(edit, edit.ed_to, 11, 30);
        save(edit);
        assertEquals(App.text(R.string.upd_sched), ShadowToast.getTextOfLatestToast());
        // The edit replaces the schedule's times in place rather than adding a row.
        assertEquals("9:00 AM - 11:30 AM", rowText(scheduleList(main), 0, R.id.textViewTime));

        ListView list = scheduleList(main);
        list.getChildAt(0).performLongClick();
        ShadowLooper.idleMainLooper();
        // The long-press menu's second item opens AddSchedule in delete mode. Its day boxes cannot
        // be changed, and its save removes the schedule.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AddSchedule del = Robolectric.buildActivity(AddSchedule.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(del.mon.isClickable());
        save(del);
        assertEquals(App.text(R.string.del_sched), ShadowToast.getTextOfLatestToast());
        // Only the add row remains.
        assertEquals(1, scheduleList(main).getAdapter().getCount());
    }

    @Test
    public void theTimePickerAndTheRowMenuWorkAfterARotation() {
        ActivityController<MainActivity> mc = App.launchController();
        ListView list = scheduleList(mc.get());
        // No schedule exists yet, so row 0 is the add row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ActivityController<AddSchedule> ac = Robolectric.buildActivity(AddSchedule.class, shadowOf(mc.get()).getNextStartedActivity()).setup();
        AddSchedule add = ac.get();
        add.mon.performClick();
        pickTime(add, add.ed_from, 9, 0);
        // The end-time picker is opened but not set before the turn. The picker rebuilt with the
        // activity must still write into the new activity's field.
        add.ed_to.performClick();
        add = App.rotate(ac);
        setTime(10, 30);
        assertEquals("10:30 AM", add.ed_to.getText().toString());
        save(add);
        assertEquals(App.text(R.string.add_sched), ShadowToast.getTextOfLatestToast());
        assertEquals("9:00 AM - 10:30 AM", rowText(scheduleList(mc.get()), 0, R.id.textViewTime));

        // The row menu is opened before MainActivity is turned, and its item is chosen on the
        // rebuilt one.
        scheduleList(mc.get()).getChildAt(0).performLongClick();
        MainActivity main = App.rotate(mc);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AddSchedule del = Robolectric.buildActivity(AddSchedule.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertFalse(del.mon.isClickable());
        save(del);
        assertEquals(App.text(R.string.del_sched), ShadowToast.getTextOfLatestToast());
    }

    // --- Automatic trips ---

    @Test
    public void inVehicleInsideTodaysSlotStartsTracking() {
        Context context = App.context();
        // The slot runs from midnight to one millisecond before the next midnight on every
        // weekday. Schedules keep only a time of day, so the current moment falls inside it
        // whenever the test runs.
        long dayStart = at(0, 0);
        new DatabaseInterface(context).addSched("Business", "MON, TUE, WED, THU, FRI, SAT, SUN", dayStart, dayStart + DAY - 1);
        SharedPreferences loc = context.getSharedPreferences(App.text(R.string.SPLoc), 0);
        // A non-zero distance is seeded so that the start of tracking shows up as the distance
        // being reset to zero.
        loc.edit().putFloat(App.text(R.string.SPCGPSDist), 5f).apply();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // At confidence 69 nothing changes, while 70 below starts tracking, so the threshold lies
        // between these two values.
        detect(DetectedActivity.IN_VEHICLE, 69);
        assertEquals(5f, loc.getFloat(App.text(R.string.SPCGPSDist), -1), 0);

        // Tracking starts from zero; Play services is absent, so the connection then fails.
        detect(DetectedActivity.IN_VEHICLE, 70);
        assertEquals(0f, loc.getFloat(App.text(R.string.SPCGPSDist), -1), 0);

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        detect(DetectedActivity.IN_VEHICLE, 90);
        // With GPS off, an in-vehicle result posts notification 0, which asks for GPS to be turned
        // on.
        Notification n = shadowOf(notifications()).getNotification(0);
        assertEquals(App.text(R.string.enable_GPS_title), n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void eachAccurateFixAddsItsLegToTheGpsDistance() {
        Context context = App.context();
        // The distance unit is set to kilometers, so the legs are summed and shown in km.
        context.getSharedPreferences(App.text(R.string.SPSettings), 0).edit()
                .putString(App.text(R.string.SPCDist), App.text(R.string.kilometers)).apply();
        SharedPreferences loc = context.getSharedPreferences(App.text(R.string.SPLoc), 0);

        fix(51.5, -0.1, 10);      // first fix: only the start point
        fix(51.509, -0.1, 10);    // about 1 km north
        fix(51.6, -0.1, 100);     // too coarse: ignored

        // Only one leg counts: 0.009° of latitude is about 1.0 km, within the 0.01 tolerance. The
        // fix with accuracy 100 adds nothing.
        assertEquals(1.0f, loc.getFloat(App.text(R.string.SPCGPSDist), 0), 0.01f);
        // The stored position is still the last accepted fix, so the coarse fix did not replace it
        // either.
        assertEquals(51.509f, loc.getFloat(App.text(R.string.SPCLatitude), 0), 0.0001f);
        Notification n = shadowOf(notifications()).getNotification(0);
        assertEquals(App.text(R.string.trip_in_progress), n.extras.getString(Notification.EXTRA_TITLE));
        // The running distance is shown as a whole number, "1", followed by the unit name.
        assertEquals(App.text(R.string.trip_distance) + "1 " + App.text(R.string.kilometers),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    @Config(shadows = AutoStartTest.Places.class)
    public void aLocationComesBackAsItsAddress() {
        // One-element arrays let the anonymous receiver hand its values back. The code starts at
        // -1 so that a receiver never called fails the first assert.
        final Bundle[] answer = new Bundle[1];
        final int[] code = {-1};
        Location location = new Location("gps");
        location.setLatitude(40.0);
        location.setLongitude(-75.0);
        Intent intent = new Intent(App.context(), FetchAddressIntentService.class)
                .putExtra(App.text(R.string.BundleAddressReceiver), new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        code[0] = resultCode;
                        answer[0] = resultData;
                    }
                })
                .putExtra(App.text(R.string.BundleLocationForAddress), location);

        // onHandleIntent is called directly, so the lookup runs on the test thread and not on the
        // service's worker.
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().get().onHandleIntent(intent);

        assertEquals(1, code[0]);
        // The address line comes from the Places shadow, which ignores the coordinates.
        assertEquals("1 Main Street, Springfield", answer[0].getString(App.text(R.string.BundleAddressReturned)));
    }

    // --- Boot and expiry ---

    @Test
    public void bootInsideTheTrialSetsTheExpiryAlarmWhichTurnsAutoStartOff() {
        // The first use was one day ago, so the trial is running and auto-start is on.
        long firstUse = System.currentTimeMillis() - DAY;
        spAuto().edit().putLong(App.text(R.string.SPCFirstPopUpDate), firstUse)
                .putBoolean(App.text(R.string.SPCGPSAutoStart), true).apply();

        new BootupReceiver().onReceive(App.context(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) App.context().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The expiry alarm is due at the first use plus 15 days, and booting does not switch
        // auto-start off.
        assertEquals(firstUse + 15 * DAY, alarm.getTriggerAtMs());
        assertTrue(spAuto().getBoolean(App.text(R.string.SPCGPSAutoStart), false));

        // Firing the alarm sends its pending broadcast, and idling the looper lets the receiver's
        // work finish.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertTrialExpired();
    }

    @Test
    public void bootAfterTheTrialTurnsAutoStartOff() {
        // The trial ended at boot time, so the receiver switches auto-start off at once.
        spAuto().edit().putLong(App.text(R.string.SPCFirstPopUpDate), System.currentTimeMillis() - 15 * DAY)
                .putBoolean(App.text(R.string.SPCGPSAutoStart), true).apply();

        new BootupReceiver().onReceive(App.context(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrialExpired();
    }

    @Test
    public void expiryLeavesAProUserAlone() {
        spAuto().edit().putBoolean(App.text(R.string.SPCPro), true)
                .putBoolean(App.text(R.string.SPCGPSAutoStart), true).apply();

        new TrialExpired().onReceive(App.context(), new Intent(App.context(), TrialExpired.class));

        assertTrue(spAuto().getBoolean(App.text(R.string.SPCGPSAutoStart), false));
        // Notification 1, the expiry notice that assertTrialExpired reads, is never posted for a
        // pro user.
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    // --- helpers ---

    /** The host's geocoding backend: ShadowGeocoder's addresses belong to one Geocoder, the service makes its own. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Stands in for getFromLocation on every Geocoder under this config: it returns one fixed
         * address whatever the coordinates or maxResults.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main Street, Springfield");
            return Arrays.asList(address);
        }
    }

    /** DatabaseHelper keeps one helper in a static field, which outlives a test's application. */
    @After
    public void closeDatabase() throws Exception {
        App.newInstall();
    }

    private static SharedPreferences spAuto() {
        // Mode 0 is Context.MODE_PRIVATE.
        return App.context().getSharedPreferences(App.text(R.string.SPAuto), 0);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void assertTrialExpired() {
        // The default is true, so a missing key fails as well as one that is still set.
        assertFalse(spAuto().getBoolean(App.text(R.string.SPCGPSAutoStart), true));
        Notification n = shadowOf(notifications()).getNotification(1);
        assertEquals(App.text(R.string.trial_period_exp), n.extras.getString(Notification.EXTRA_TITLE));
    }

    private static CheckBox autoStartBox(MainActivity main) {
        // Drawer row 6 shows the auto-start screen, which holds both the checkbox and the schedule
        // list.
        App.openRow(main, 6);
        return (CheckBox) main.findViewById(R.id.checkboxAutoStartEnabled);
    }

    private static ListView scheduleList(MainActivity main) {
        App.openRow(main, 6);
        // The schedule list has the platform's list id. Frames are drawn so that its rows exist as
        // children before getChildAt is used.
        ListView list = (ListView) main.findViewById(android.R.id.list);
        App.frames(main);
        return list;
    }

    private static int lastRow(MainActivity main) {
        return scheduleList(main).getAdapter().getCount() - 1;
    }

    private static String rowText(ListView list, int row, int id) {
        // getChildAt indexes the rows on screen, so row holds only for rows that are drawn.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static String firstType() {
        // Column 0 of the first row of the trip types, the type a new schedule starts with.
        android.database.Cursor c = new DatabaseInterface(App.context()).getTripTypes();
        c.moveToFirst();
        return c.getString(0);
    }

    /** Taps a row of the Auto start screen's schedule list and opens the AddSchedule it starts. */
    private static AddSchedule openSchedule(MainActivity main, int row) {
        ListView list = scheduleList(main);
        list.performItemClick(list.getChildAt(row), row, row);
        Intent started = shadowOf(main).getNextStartedActivity();
        AddSchedule add = Robolectric.buildActivity(AddSchedule.class, started).setup().get();
        // Drawing frames lays out AddSchedule before its fields are tapped.
        App.frames(add);
        return add;
    }

    private static void addSchedule(MainActivity main, int fromH, int fromM, int toH, int toM) {
        AddSchedule add = openSchedule(main, lastRow(main));
        add.mon.performClick();
        pickTime(add, add.ed_from, fromH, fromM);
        pickTime(add, add.ed_to, toH, toM);
        save(add);
        assertEquals(App.text(R.string.add_sched), ShadowToast.getTextOfLatestToast());
    }

    private static void pickTime(AddSchedule add, TextView field, int hour, int minute) {
        field.performClick();
        ShadowLooper.idleMainLooper();
        setTime(hour, minute);
    }

    /** Sets the time picker shown last and presses its OK. */
    private static void setTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is the latest dialog, which is the one the last tap opened or the one rebuilt
        // after a turn.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void save(AddSchedule add) {
        // One menu item saves an add or an edit and confirms a delete; idling lets its toast and
        // finish run.
        shadowOf(add).clickMenuItem(R.id.action_save);
        ShadowLooper.idleMainLooper();
    }

    /** Today's date with the given time of day, pinned to 1 February 1970 as schedules are stored. */
    private static long at(int hour, int minute) {
        // Calendar.getInstance uses the default time zone. The date is fixed to 1 February 1970
        // and the milliseconds are zeroed, so the result is exactly that hour and minute on that
        // day.
        Calendar cal = Calendar.getInstance();
        cal.set(1970, Calendar.FEBRUARY, 1, hour, minute, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** What Play services would deliver to ActivityRecognizedService. */
    private static void detect(int type, int confidence) {
        // A result with one detected activity, stamped with the current wall-clock time and
        // elapsed time.
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, confidence),
                System.currentTimeMillis(), android.os.SystemClock.elapsedRealtime());
        Intent intent = new Intent(App.context(), ActivityRecognizedService.class)
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
        // The service is created, and onHandleIntent is called directly, so its work finishes
        // before detect returns.
        Robolectric.buildIntentService(ActivityRecognizedService.class, intent).create().get().onHandleIntent(intent);
    }

    /** What Play services would deliver to LocationReceiver. */
    private static void fix(double lat, double lng, float accuracy) {
        // Each fix is a single Location with its own accuracy, wrapped in a LocationResult under
        // the receiver's extra.
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        Intent intent = new Intent(App.context(), LocationReceiver.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(location)));
        new LocationReceiver().onReceive(App.context(), intent);
    }
}
