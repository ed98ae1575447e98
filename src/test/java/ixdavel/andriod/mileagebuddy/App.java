package ixdavel.andriod.mileagebuddy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Drives the app as a person does: launch from the launcher, drawer rows, dialogs, letting time pass; saves trips as AddTrip does. */
final class App {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcher() {
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    /**
     * Makes the next test a new install: the app keeps its database helper in a static field,
     * which outlives each test's application and would carry its database into the next test.
     */
    static void newInstall() {
        DatabaseHelper.closeDB();
        try {
            Field helper = DatabaseHelper.class.getDeclaredField("dbHelper");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts MainActivity from the launcher intent and lets pending work run. */
    static MainActivity launch() {
        return launch(launcher());
    }

    static MainActivity launch(Intent intent) {
        return launchController(intent).get();
    }

    /** As launch, keeping the controller that pauses, resumes and ends MainActivity. */
    static ActivityController<MainActivity> launchController() {
        return launchController(launcher());
    }

    static ActivityController<MainActivity> launchController(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** The activity MainActivity started last, built over it: MainActivity pauses first, as on a device. */
    static <T extends Activity> T startedOver(ActivityController<MainActivity> main, Class<T> type) {
        return startedOverController(main, type).get();
    }

    /** As startedOver, keeping the controller that can turn the started activity. */
    static <T extends Activity> ActivityController<T> startedOverController(ActivityController<MainActivity> main, Class<T> type) {
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        main.pause();
        return Robolectric.buildActivity(type, started).setup();
    }

    /** Turns the device: the activity saves its state, ends and is made again from that state with its dialogs; returns the new one. */
    static <T extends Activity> T rotate(ActivityController<T> controller) {
        controller.recreate();
        settle();
        return controller.get();
    }

    /** Back on MainActivity from an activity started over it: it resumes and draws. */
    static void back(ActivityController<MainActivity> main) {
        main.resume();
        frames(main.get());
    }

    /** Lets the main looper run what is due now and in the next few seconds. */
    static void settle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /**
     * Shows the activity's window for a second of frames: Robolectric lays views out but draws
     * none, and the drawer slides only as it is drawn.
     */
    static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps drawer row {@code row}; the screen switches once the drawer has closed. */
    static Fragment openRow(MainActivity main, int row) {
        main.mDrawerLayout.openDrawer(main.findViewById(R.id.layoutNavigationDrawer));
        frames(main);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(row), row, row);
        frames(main);
        return screen(main);
    }

    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    static String title(MainActivity main) {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    static String text(int id) {
        return context().getString(id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A dialog button; its listener runs from the main looper. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a date field and sets the date in the picker it opens; returns the picker. */
    static DatePickerDialog pickDate(View field, int year, int month, int day) {
        field.performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return picker;
    }

    /** The time of this day, hour and minute here, on the minute. */
    static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /**
     * A trip as AddTrip's save makes it, saved by {@link Trip#add}: Business, with no rate, parking,
     * toll, places or notes unless told. An arrival odometer of 0 is a trip in progress: no arrival time.
     */
    static Trip trip(String vehicle, long departure, int minutes, float departureOdometer, float arrivalOdometer) {
        return new Trip(vehicle, departure, minutes, departureOdometer, arrivalOdometer);
    }

    static final class Trip {
        private final Record record = new Record();
        private final int minutes;

        private Trip(String vehicle, long departure, int minutes, float departureOdometer, float arrivalOdometer) {
            this.minutes = minutes;
            record.setVehID(vehicle);
            record.setDepDate(departure);
            record.setDepOdo(departureOdometer);
            record.setArrOdo(arrivalOdometer);
            record.setType(text(R.string.business));
            record.setDepLoc("");
            record.setArrLoc("");
            record.setNotes("");
        }

        Trip places(String from, String to) {
            record.setDepLoc(from);
            record.setArrLoc(to);
            return this;
        }

        Trip type(String type) {
            record.setType(type);
            return this;
        }

        Trip rate(float rate) {
            record.setRate(rate);
            return this;
        }

        Trip parking(float parking) {
            record.setParking(parking);
            return this;
        }

        Trip toll(float toll) {
            record.setToll(toll);
            return this;
        }

        Trip notes(String notes) {
            record.setNotes(notes);
            return this;
        }

        /** Saves the trip with its departure's date parts through DatabaseInterface.addTrip; returns the row id. */
        long add() {
            boolean arrived = record.getArrOdo() > 0;
            record.setArrDate(arrived ? record.getDepDate() + minutes * 60000L : 0);
            float mileage = arrived ? (record.getArrOdo() - record.getDepOdo()) * record.getRate() : 0;
            record.setTaxDed(mileage + record.getParking() + record.getToll());
            Calendar departure = Calendar.getInstance();
            departure.setTimeInMillis(record.getDepDate());
            record.setDate(departure.get(Calendar.DAY_OF_MONTH));
            record.setMonth(departure.get(Calendar.MONTH));
            record.setYear(departure.get(Calendar.YEAR));
            record.setHour(departure.get(Calendar.HOUR_OF_DAY));
            record.setMin(departure.get(Calendar.MINUTE));
            return new DatabaseInterface(context()).addTrip(record);
        }
    }
}
