package ixdavel.andriod.mileagebuddy;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start (README): runs MainActivity in Robolectric from the launcher intent and prints
 * what the first screen shows. Not a test; run it with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.append(i == 0 ? "" : " | ").append(drawer.getAdapter().getItem(i));
        }
        System.out.println("Drawer: " + rows);
        Spinner vehicles = (Spinner) main.findViewById(R.id.spinnerActiveVeh);
        // With one vehicle the spinner is gone and its name stands in textViewActVeh.
        TextView vehicle = (TextView) (vehicles.getVisibility() == View.VISIBLE
                ? vehicles.getSelectedView().findViewById(R.id.textViewActiveVeh) : main.findViewById(R.id.textViewActVeh));
        System.out.println("Vehicle: " + vehicle.getText());
        System.out.println("Departure odometer: " + ((EditText) main.findViewById(R.id.editTextDepOdo)).getText());
    }
}
