/*
 * Checks MainActivity's navigation drawer, its first-start behaviour, the prompts tied to launch
 * counts, the Go Pro purchase dialog and the Contact dialog. Each test starts from App.newInstall,
 * drives the activity through App helpers and reads results back through Robolectric shadows:
 * started intents, shown dialogs, toasts, log lines tagged "Analytics" and shared preferences. The
 * private helpers repeat launcher starts until the counters reach a wanted value, find shown
 * alerts by their message, and find the highlighted drawer row by its text colour. ShadowDialog
 * keeps every dialog shown during a test, so prompt counts only grow.
 */
package ixdavel.andriod.mileagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 1 (drawer and help), 2, 22 to 24: drawer, first start, prompts, Go Pro, Contact, analytics. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    // Rows 1 to 7; row 0 (Home) is checked by assertHome, row 8 (Contact) by its own test.
    private static final Class<?>[] SCREENS = {null, FuelLog.class, Reports.class, BackupRestore.class,
            Email.class, Vehicle.class, AutoStartSettings.class, Settings.class};
    /**
     * Runs parallel to SCREENS, so TITLES[row] is the title expected for SCREENS[row]; index 0 is
     * unused because assertHome checks row 0.
     */
    private static final int[] TITLES = {0, R.string.log, R.string.reports, R.string.backup,
            R.string.email, R.string.vehicle, R.string.auto_start_settings, R.string.settings};

    /**
     * Every test needs a new install: the first-start drawer and the launch-count prompts both
     * count from no earlier launch, so results would otherwise depend on test order.
     */
    @Before
    public void newInstall() {
        App.newInstall();
    }

    @Test
    public void eachRowShowsItsScreenTitleAndHighlightAndBackReturnsHome() {
        MainActivity main = App.launch();
        for (int row = 1; row < SCREENS.length; row++) {
            // App.openRow returns the screen the row opened, and its class must match SCREENS[row]
            // exactly.
            assertEquals(SCREENS[row], App.openRow(main, row).getClass());
            assertEquals(App.text(TITLES[row]), App.title(main));
            // highlightedRow fails if two rows are highlighted, so this also proves only the
            // opened row is marked.
            assertEquals(row, highlightedRow(main));
            // Back from any non-Home screen returns to Home without finishing; frames let the
            // drawer redraw before assertHome reads the highlight.
            main.onBackPressed();
            App.frames(main);
            assertHome(main);
            assertFalse(main.isFinishing());
        }
        // Reopening row 0 keeps Home, and only a Back pressed on Home finishes the activity.
        App.openRow(main, 0);
        assertHome(main);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // The screens' names reached the analytics stand-in.
        for (int name : new int[] {R.string.ETScFuelLog, R.string.ETScDashboard, R.string.ETScVeh, R.string.ETScSettings})
            assertTrue(App.text(name), analytics("screen=" + App.text(name)));
    }

    @Test
    public void firstStartOpensTheDrawerAndHelpAfterTwoSecondsOnceAndATapClosesHelp() {
        // Creation time is taken first so the looper can be idled to 1990 ms after it, 10 ms short
        // of the two-second delay.
        long created = SystemClock.uptimeMillis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, App.launcher()).setup().get();
        ShadowLooper.idleMainLooper(created + 1990 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        // Nothing has started at 1990 ms, so the help screen cannot open sooner than two seconds.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Runs the delayed work, after which the drawer is open and the help activity is queued.
        App.settle();
        App.frames(main);
        assertTrue(main.mDrawerLayout.isDrawerOpen(main.findViewById(R.id.layoutNavigationDrawer)));
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(MainScreenHelp.class.getName(), help.getComponent().getClassName());
        MainScreenHelp screen = Robolectric.buildActivity(MainScreenHelp.class, help).setup().get();
        // The help description must use a typeface other than the platform default.
        assertNotSame(Typeface.DEFAULT, ((TextView) screen.findViewById(R.id.textViewHelpDesc)).getTypeface());
        screen.findViewById(R.id.layoutHelpMainScreen).performClick();
        assertTrue(screen.isFinishing());

        // A second launch of the same install opens neither the drawer nor help, so the
        // first-start steps happen once.
        MainActivity again = App.launch();
        App.frames(again);
        assertFalse(again.mDrawerLayout.isDrawerOpen(again.findViewById(R.id.layoutNavigationDrawer)));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void autoStartPromptComesOnceOnTheSeventhLaunchAndTakesMeThere() {
        // Launches 1 to 6 show no auto-start prompt; launch 7 shows exactly one.
        launches(6);
        assertEquals(0, prompts(R.string.auto_ask_msg).size());
        MainActivity main = launches(1);
        assertEquals(1, prompts(R.string.auto_ask_msg).size());
        // The positive button opens AutoStartSettings, highlights drawer row 6 and logs the
        // take_me_there text to analytics.
        click(prompts(R.string.auto_ask_msg).get(0), DialogInterface.BUTTON_POSITIVE);
        assertTrue(App.screen(main) instanceof AutoStartSettings);
        assertEquals(App.text(R.string.auto_start_settings), App.title(main));
        assertEquals(6, highlightedRow(main));
        assertTrue(analytics(App.text(R.string.take_me_there)));
        // An eighth launch adds no second prompt; the count stays 1 even though shown dialogs
        // accumulate.
        launches(1);
        assertEquals(1, prompts(R.string.auto_ask_msg).size());
    }

    @Test
    public void ratingPromptFromTheEleventhLaunchAndLaterSetsTheCountToFive() {
        // Launches 1 to 10 bring no rating prompt; launch 11 brings one.
        launches(10);
        assertEquals(0, prompts(R.string.rate_msg).size());
        launches(1);
        assertEquals(1, prompts(R.string.rate_msg).size());
        // The neutral button stores 5 as the rating launch count.
        click(prompts(R.string.rate_msg).get(0), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(5, counts().getInt(App.text(R.string.SPCAppCntForRating), 0));
        // With the count reset to 5, the next launch shows no new prompt.
        launches(1);
        assertEquals(1, prompts(R.string.rate_msg).size());
    }

    @Test
    public void rateStoresRatedAndOpensTheStorePage() {
        // launches(11) returns the eleventh activity, the one that shows the rating prompt.
        MainActivity main = launches(11);
        click(prompts(R.string.rate_msg).get(0), DialogInterface.BUTTON_POSITIVE);
        // Rating stores SPCRated as true and opens the app_URL page with ACTION_VIEW.
        assertTrue(counts().getBoolean(App.text(R.string.SPCRated), false));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(App.text(R.string.app_URL), store.getDataString());
        // After rating, another launch shows no second prompt.
        launches(1);
        assertEquals(1, prompts(R.string.rate_msg).size());
    }

    @Test
    public void goProBuyIsRefusedByTheBillingStandInAndTheButtonStays() {
        MainActivity main = App.launch();
        Button buy = goPro(main).findViewById(R.id.buttonBuy);
        assertEquals(App.text(R.string.purchase_btn), buy.getText().toString());
        // The purchase fails: the pur_err toast shows, "Purchase Err" is logged and SPCPro stays
        // false.
        buy.performClick();
        App.settle();
        assertEquals(App.text(R.string.pur_err), ShadowToast.getTextOfLatestToast());
        assertTrue(analytics("Purchase Err"));
        assertFalse(main.getSharedPreferences(App.text(R.string.SPAuto), 0).getBoolean(App.text(R.string.SPCPro), false));
        // Because the flag was never stored, a new launch still shows the Go Pro button.
        main = App.launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonGoPro).getVisibility());
    }

    @Test
    public void withTheProFlagStoredTheButtonHidesAndTheDialogShowsItIsMade() {
        // commit writes synchronously, so the flag is already stored when MainActivity is created.
        App.context().getSharedPreferences(App.text(R.string.SPAuto), 0).edit()
                .putBoolean(App.text(R.string.SPCPro), true).commit();
        MainActivity main = App.launch();
        // Comparing against VISIBLE accepts either INVISIBLE or GONE.
        assertTrue(main.findViewById(R.id.buttonGoPro).getVisibility() != View.VISIBLE);
        Button buy = goPro(main).findViewById(R.id.buttonBuy);
        // When SPCPro is true, the buy button reads go_pro_made and is disabled.
        assertEquals(App.text(R.string.go_pro_made), buy.getText().toString());
        assertFalse(buy.isEnabled());
    }

    @Test
    public void contactShowsTheFeedbackDialogAndKeepsTheScreen() {
        MainActivity main = App.launch();
        // Row 8 is Contact, which opens a dialog instead of a screen.
        App.openRow(main, 8);
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(App.text(R.string.contact), shadowOf(feedback).getTitle().toString());
        assertEquals(App.text(R.string.feedback_msg), shadowOf(feedback).getMessage().toString());
        assertEquals(App.text(R.string.send), feedback.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(App.text(R.string.cancel), feedback.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The feedback dialog sits over Home; the screen and its row-0 highlight are unchanged.
        assertHome(main);
    }

    /**
     * Home is the AddTrip screen, titled start_trip, with drawer row 0 highlighted.
     */
    private static void assertHome(MainActivity main) {
        assertTrue(App.screen(main) instanceof AddTrip);
        assertEquals(App.text(R.string.start_trip), App.title(main));
        assertEquals(0, highlightedRow(main));
    }

    /** Opens the drawer and taps its Go Pro button; returns the purchase dialog. */
    private static Dialog goPro(MainActivity main) {
        // The drawer is opened and drawn before the click so the button can be reached; frames
        // after the click let the dialog fragment tagged "Go Pro" be added before it is looked up.
        main.mDrawerLayout.openDrawer(main.findViewById(R.id.layoutNavigationDrawer));
        App.frames(main);
        main.findViewById(R.id.buttonGoPro).performClick();
        App.frames(main);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Go Pro")).getDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        // settle runs the work posted by the click, such as started activities and preference
        // writes, before the caller asserts.
        dialog.getButton(button).performClick();
        App.settle();
    }

    /** Starts MainActivity n more times from the launcher; returns the last. */
    private static MainActivity launches(int n) {
        // Stays null when n is 0.
        MainActivity main = null;
        for (int i = 0; i < n; i++)
            main = App.launch();
        return main;
    }

    private static SharedPreferences counts() {
        // The SPAppCount preferences, opened in private mode, hold both the rating launch count
        // and the rated flag.
        return App.context().getSharedPreferences(App.text(R.string.SPAppCount), 0);
    }

    /** The shown alert dialogs with this message. */
    private static List<AlertDialog> prompts(int message) {
        // Matches the exact message text; dialogs left from earlier launches in the same test
        // count too.
        List<AlertDialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && App.text(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                found.add((AlertDialog) d);
        return found;
    }

    /** The one drawer row drawn in the highlight colour. */
    private static int highlightedRow(MainActivity main) {
        // Only rows laid out as child views are checked; a row counts as highlighted when its
        // title colour equals R.color.primary.
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        int primary = main.getResources().getColor(R.color.primary), found = -1;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (((TextView) drawer.getChildAt(i).findViewById(R.id.textViewNavigationTitle)).getCurrentTextColor() == primary) {
                // A second highlighted row fails here; the method returns -1 when no row is
                // highlighted.
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }

    /**
     * Substring search over every "Analytics" log line, e.g. "screen=" plus a screen name matches
     * any message containing it.
     */
    private static boolean analytics(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
            if (item.msg.contains(text))
                return true;
        return false;
    }
}
