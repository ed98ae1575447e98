/*
 * Checks what a first run shows: a reset app launches into Home with its title, a nine-row drawer,
 * the default vehicle both on screen and in shared preferences, and a departure odometer of 0.
 */
package ixdavel.andriod.mileagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void newInstall() {
        // Resets the app's stored state before each test so every launch below is a first run.
        App.newInstall();
    }

    @Test
    public void firstStartShowsHomeWithTheDefaultVehicle() {
        MainActivity main = App.launch();

        assertTrue(App.screen(main) instanceof AddTrip);
        assertEquals(App.text(R.string.start_trip), App.title(main));
        assertEquals(9, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertEquals(App.text(R.string.def_car), ((TextView) main.findViewById(R.id.textViewActVeh)).getText().toString());
        assertEquals(App.text(R.string.def_car), main.getSharedPreferences(App.text(R.string.SPVehId), 0)
                .getString(App.text(R.string.SPCVehId), null));
        assertEquals("0", ((EditText) main.findViewById(R.id.editTextDepOdo)).getText().toString());
    }
}
