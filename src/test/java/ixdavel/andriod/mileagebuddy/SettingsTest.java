/*
 * Drives MainActivity under Robolectric through its Settings screen, its tax-rate list and the
 * About screen, then checks shared preferences, the database through DatabaseInterface, and the
 * views. Each test calls launch, which keeps the controller in mc and the activity in main.
 * tearDown closes that controller and resets the app through App.newInstall, so a test that never
 * launches would fail there. Helpers find Settings rows by heading text, tap them and idle the
 * main looper so the opened dialog becomes the latest AlertDialog. After each App.rotate, main is
 * set to the activity it returns.
 */
package ixdavel.andriod.mileagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by launch and closed in tearDown; rotations in a test go through this same controller.
     */
    private ActivityController<MainActivity> mc;
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so mc must be set by then: every test starts with launch,
        // directly or through ratesFromHome.
        mc.pause().stop().destroy();
        // The app keeps one database helper for the process; a new test is a new install.
        App.newInstall();
    }

    @Test
    public void currencyIsStoredAndShown() {
        launch();
        tapSetting(App.text(R.string.curr_head));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the item by its full shown label; after Set the preference holds just EUR, not the
        // whole label.
        choose(choice, "European euro - EUR");
        App.click(choice, DialogInterface.BUTTON_POSITIVE);

        assertEquals("EUR", main.getSharedPreferences(App.text(R.string.SPSettings), 0).getString(App.text(R.string.SPCCurr), null));
        assertEquals("EUR", settingValue(App.text(R.string.curr_head)));
        View home = home();
        // The rate units join the currency and the distance unit, still miles on a new install:
        // EUR, a slash, then the mi string.
        assertEquals("EUR/" + App.text(R.string.mi), text(home, R.id.textViewTaxDeductionRateUnits));
        assertEquals("EUR", text(home, R.id.textViewParkingUnits));
    }

    @Test
    public void distanceUnitIsStoredAndConvertsTheOdometersOnlyOnYes() {
        launch();
        // One trip of the default car with odometers 100 and 150, the values the unit conversions
        // below act on.
        App.trip(App.text(R.string.def_car), System.currentTimeMillis(), 0, 100, 150).add();
        // Yes to the conversion question rewrites the stored odometers as well as the setting.
        switchUnit(App.text(R.string.disp_kilometers), DialogInterface.BUTTON_POSITIVE);

        assertEquals(App.text(R.string.kilometers), main.getSharedPreferences(App.text(R.string.SPSettings), 0).getString(App.text(R.string.SPCDist), null));
        assertEquals(App.text(R.string.disp_kilometers), settingValue(App.text(R.string.dist_head)));
        // Each reading is multiplied by 1.61: 100 gives 161 and 150 gives 241.5.
        assertEquals(Arrays.asList(161f, 241.5f), odometers());
        assertEquals(App.text(R.string.kms), text(home(), R.id.TextViewDepDistUnt));

        // Back to miles with Yes divides again, so 161 and 241.5 return to exactly 100 and 150.
        switchUnit(App.text(R.string.disp_miles), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(100f, 150f), odometers());
        // No keeps the unit change but leaves the numbers alone: the setting reads kilometres
        // while the odometers stay 100 and 150.
        switchUnit(App.text(R.string.disp_kilometers), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(App.text(R.string.disp_kilometers), settingValue(App.text(R.string.dist_head)));
        assertEquals(Arrays.asList(100f, 150f), odometers());
    }

    @Test
    public void aCancelledUnitIsNotSetLater() {
        launch();
        tapSetting(App.text(R.string.dist_head));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Kilometres is picked, then Cancel discards it.
        choose(choice, App.text(R.string.disp_kilometers));
        App.click(choice, DialogInterface.BUTTON_NEGATIVE);
        // Taps the list's first row by position rather than heading, reopening a choice dialog
        // with nothing newly picked.
        ListView list = ((Settings) App.screen(main)).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        choice = ShadowAlertDialog.getLatestAlertDialog();
        App.click(choice, DialogInterface.BUTTON_POSITIVE);

        // Set must not apply the cancelled kilometres pick: had it done so, a conversion question
        // would now be the latest dialog and the value would read kilometres.
        assertSame(choice, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(App.text(R.string.disp_miles), settingValue(App.text(R.string.dist_head)));
    }

    @Test
    public void settingsDialogsWorkAfterARotation() {
        launch();
        App.trip(App.text(R.string.def_car), System.currentTimeMillis(), 0, 100, 150).add();
        tapSetting(App.text(R.string.dist_head));
        // Two turns in a row while the unit dialog is open; the dialog must survive being rebuilt
        // twice.
        App.rotate(mc);
        main = App.rotate(mc);
        // chooseUnit works on whatever dialog is latest after the turns, which shows the choice
        // list was rebuilt.
        App.click(chooseUnit(App.text(R.string.disp_kilometers)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(161f, 241.5f), odometers());

        tapSetting(App.text(R.string.dist_head));
        chooseUnit(App.text(R.string.disp_miles));
        // This time the turn comes between Set and the answer, so the conversion question itself
        // must reappear and still convert.
        main = App.rotate(mc);
        App.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(100f, 150f), odometers());

        tapSetting(App.text(R.string.curr_head));
        // The currency dialog is opened before the turn and answered after it.
        main = App.rotate(mc);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choose(choice, "European euro - EUR");
        App.click(choice, DialogInterface.BUTTON_POSITIVE);
        assertEquals("EUR", settingValue(App.text(R.string.curr_head)));
    }

    @Test
    public void aboutShowsTheVersionAndItsLinks() {
        launch();
        tapSetting(App.text(R.string.abt_btn));
        // The About row starts an activity instead of a dialog; the started intent is checked,
        // then built into a running About.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(About.class.getName(), i.getComponent().getClassName());
        About about = Robolectric.buildActivity(About.class, i).setup().get();

        assertEquals("v" + App.text(R.string.version), text(about.getWindow().getDecorView(), R.id.textViewVersion));
        // link requires exactly one URLSpan in the field and returns its target.
        assertEquals("mailto:info@domain.com", link(about, R.id.textViewEmail));
        assertEquals(App.text(R.string.parent_website), link(about, R.id.textViewDevBy));
    }

    @Test
    public void changedRateIsTakenByANewTrip() {
        launch();
        View home = home();
        // Tapping the rate field on Home starts TaxRatesList, which startedOver builds from the
        // started intent.
        home.findViewById(R.id.EditTextTaxDeductionRateVal).performClick();
        TaxRatesList rates = App.startedOver(mc, TaxRatesList.class);
        // typeRow finds the row by type name; its second child is the rate field.
        rateField(rates, App.text(R.string.business)).setText("0.6");
        shadowOf(rates).clickMenuItem(R.id.action_save);
        // Saving finishes the list, and App.back returns to Home.
        assertTrue(rates.isFinishing());
        App.back(mc);

        // Both the database and the Home field show the new rate without a relaunch.
        assertEquals(0.6f, new DatabaseInterface(main).getRate(App.text(R.string.business)), 0.0001f);
        assertEquals("0.6", text(home, R.id.EditTextTaxDeductionRateVal));
        ((EditText) home.findViewById(R.id.editTextDepOdo)).setText("100");
        ((EditText) home.findViewById(R.id.editTextArrOdo)).setText("110");
        // Saving with departure 100 and arrival 110 records a 10 mile trip.
        shadowOf(main).clickMenuItem(R.id.action_save);
        App.frames(main);
        Cursor c = new DatabaseInterface(main).findAllRecords(App.text(R.string.def_car));
        assertTrue(c.moveToFirst());
        assertEquals(App.text(R.string.business), c.getString(c.getColumnIndex("type")));
        assertEquals(0.6f, c.getFloat(c.getColumnIndex("taxDedRate")), 0.0001f);
        // taxded is distance times rate: 10 × 0.6 = 6.
        assertEquals(6f, c.getFloat(c.getColumnIndex("taxded")), 0.001f);
    }

    @Test
    public void addNewTypeFromTheTypeSpinnerRefusesAnEmptyName() {
        launch();
        Spinner types = (Spinner) home().findViewById(R.id.spinnerType);
        // The last spinner entry opens TaxRatesList instead of selecting a type.
        types.setSelection(types.getCount() - 1);
        App.frames(main);
        TaxRatesList rates = App.startedOver(mc, TaxRatesList.class);
        shadowOf(rates).clickMenuItem(R.id.action_add);
        ShadowLooper.idleMainLooper();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        // With the name field empty, Set answers with the invalid_type toast and the dialog stays
        // open for another try.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(App.text(R.string.invalid_type), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isShowing());

        ((EditText) add.findViewById(R.id.EditTextAddCustom)).setText("Delivery");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(App.text(R.string.succ_add_custom), ShadowToast.getTextOfLatestToast());
        assertTrue(typeNames(rates).contains("Delivery"));
        App.back(mc);
        App.frames(main);
        // The new type is in the list at once and, after going back, in Home's type spinner.
        assertTrue(items(types).contains("Delivery"));
    }

    @Test
    public void renameTypeKeepsItsRate() {
        TaxRatesList rates = ratesFromHome();
        // A long press on a type's name opens its edit dialog, whose name field has the same id as
        // the add dialog's.
        AlertDialog edit = longPress(rates, App.text(R.string.business));
        ((EditText) edit.findViewById(R.id.EditTextAddCustom)).setText("Work");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(App.text(R.string.succ_upd_custom), ShadowToast.getTextOfLatestToast());
        assertTrue(typeNames(rates).contains("Work"));
        assertTrue(!typeNames(rates).contains(App.text(R.string.business)));
        // The renamed type still has the business rate from the resources: a rename carries the
        // rate with the name.
        assertEquals(Float.valueOf(App.text(R.string.business_rate)), new DatabaseInterface(main).getRate("Work"), 0.0001f);
    }

    @Test
    public void renameTypeToATakenNameSaysItFailed() {
        TaxRatesList rates = ratesFromHome();
        AlertDialog edit = longPress(rates, App.text(R.string.business));
        ((EditText) edit.findViewById(R.id.EditTextAddCustom)).setText(App.text(R.string.charity));
        // charity is already a type, so the rename is refused with err_upd_custom and the business
        // row stays.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(App.text(R.string.err_upd_custom), ShadowToast.getTextOfLatestToast());
        assertTrue(typeNames(rates).contains(App.text(R.string.business)));
    }

    @Test
    public void typeDialogsKeepTheirNameAfterARotation() {
        launch();
        home().findViewById(R.id.EditTextTaxDeductionRateVal).performClick();
        // The controller is kept so the list activity can be turned.
        ActivityController<TaxRatesList> rc = App.startedOverController(mc, TaxRatesList.class);
        AlertDialog edit = longPress(rc.get(), App.text(R.string.business));
        ((EditText) edit.findViewById(R.id.EditTextAddCustom)).setText("Work");
        // Work was typed before the turn; Set on the rebuilt dialog must still store it.
        TaxRatesList rates = App.rotate(rc);
        App.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(App.text(R.string.succ_upd_custom), ShadowToast.getTextOfLatestToast());
        assertTrue(typeNames(rates).contains("Work"));

        shadowOf(rates).clickMenuItem(R.id.action_add);
        // The add dialog opens before the turn and is filled and confirmed after it.
        rates = App.rotate(rc);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.EditTextAddCustom)).setText("Delivery");
        App.click(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals(App.text(R.string.succ_add_custom), ShadowToast.getTextOfLatestToast());
        assertTrue(typeNames(rates).contains("Delivery"));
    }

    @Test
    public void deleteTypeRemovesIt() {
        TaxRatesList rates = ratesFromHome();
        AlertDialog edit = longPress(rates, App.text(R.string.charity));
        // The neutral button of the edit dialog deletes the type.
        edit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        assertEquals(App.text(R.string.succ_del_custom), ShadowToast.getTextOfLatestToast());
        assertTrue(!typeNames(rates).contains(App.text(R.string.charity)));
        App.back(mc);
        // Home's type spinner drops the deleted type too.
        assertTrue(!items((Spinner) home().findViewById(R.id.spinnerType)).contains(App.text(R.string.charity)));
    }

    private void launch() {
        mc = App.launchController();
        main = mc.get();
        // Clears activities started on launch, so getNextStartedActivity later sees only what a
        // test triggers.
        shadowOf(main).clearNextStartedActivities();
    }

    private View home() {
        // Opens drawer row 0 and returns its screen's view, the Home trip form.
        return App.openRow(main, 0).getView();
    }

    private TaxRatesList ratesFromHome() {
        launch();
        home().findViewById(R.id.EditTextTaxDeductionRateVal).performClick();
        return App.startedOver(mc, TaxRatesList.class);
    }

    /** Each type row of TaxRatesList: its name, then its rate field. */
    private static ArrayList<String> typeNames(TaxRatesList rates) {
        ArrayList<String> names = new ArrayList<>();
        LinearLayout rows = (LinearLayout) rates.findViewById(R.id.taxRatesLayout);
        for (int i = 0; i < rows.getChildCount(); i++)
            names.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).getText().toString());
        return names;
    }

    private static ViewGroup typeRow(TaxRatesList rates, String type) {
        // Fails with the type name as message when no row carries it, instead of casting a missing
        // row.
        int i = typeNames(rates).indexOf(type);
        assertTrue(type, i >= 0);
        return (ViewGroup) ((LinearLayout) rates.findViewById(R.id.taxRatesLayout)).getChildAt(i);
    }

    private static EditText rateField(TaxRatesList rates, String type) {
        return (EditText) typeRow(rates, type).getChildAt(1);
    }

    private static AlertDialog longPress(TaxRatesList rates, String type) {
        typeRow(rates, type).getChildAt(0).performLongClick();
        // Idling the looper lets the dialog the long click posts appear before it is fetched.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ArrayList<String> items(Spinner s) {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) items.add(String.valueOf(s.getItemAtPosition(i)));
        return items;
    }

    /** Taps the Settings row with this heading. */
    private void tapSetting(String head) {
        // Drawer row 7 is Settings. Only rows laid out as children are searched, and every row
        // whose heading matches is clicked.
        ListView list = ((Settings) App.openRow(main, 7)).getListView();
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.textViewSetHead).equals(head))
                list.performItemClick(list.getChildAt(i), i, i);
        // Lets the dialog opened by the click show, so callers can fetch it as the latest.
        ShadowLooper.idleMainLooper();
    }

    private String settingValue(String head) {
        // App.frames runs first so the list reflects the change just made before it is read.
        App.frames(main);
        ListView list = ((Settings) App.screen(main)).getListView();
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.textViewSetHead).equals(head))
                return text(list.getChildAt(i), R.id.textViewSetVal);
        // A heading not found fails the test rather than returning null.
        throw new AssertionError("no setting " + head);
    }

    /** Settings, distance unit: picks the unit, Set, then answers the conversion question. */
    private void switchUnit(String unit, int answer) {
        tapSetting(App.text(R.string.dist_head));
        App.click(chooseUnit(unit), answer);
    }

    /** Picks the unit in the distance dialog shown last and presses Set; returns the conversion question. */
    private static AlertDialog chooseUnit(String unit) {
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choose(choice, unit);
        App.click(choice, DialogInterface.BUTTON_POSITIVE);
        AlertDialog convert = ShadowAlertDialog.getLatestAlertDialog();
        // Only the conversion question has the convert_msg title, so this also checks that Set led
        // to it.
        assertEquals(App.text(R.string.convert_msg), shadowOf(convert).getTitle());
        return convert;
    }

    private static void choose(AlertDialog dialog, String item) {
        ListView list = dialog.getListView();
        // Every item whose label equals the text is clicked; a label matching none leaves the
        // choice as it was.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(item))
                list.performItemClick(null, i, i);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String link(About about, int id) {
        CharSequence t = ((TextView) about.findViewById(id)).getText();
        URLSpan[] spans = ((Spanned) t).getSpans(0, t.length(), URLSpan.class);
        assertEquals(1, spans.length);
        return spans[0].getURL();
    }

    private ArrayList<Float> odometers() {
        Cursor c = new DatabaseInterface(main).findAllRecords(App.text(R.string.def_car));
        // Reads only the first record of the default car; each test adds one trip before calling
        // this.
        assertTrue(c.moveToFirst());
        return new ArrayList<>(Arrays.asList(c.getFloat(c.getColumnIndex("depodo")), c.getFloat(c.getColumnIndex("arrodo"))));
    }
}
