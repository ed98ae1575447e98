package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** Drives the app as a person does: launch from the launcher, drawer rows, letting time pass. */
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
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return main;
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
}
