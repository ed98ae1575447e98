/*
 * Robolectric tests for the vehicles screen and its add, edit and delete form (GetRegistration),
 * checked through toasts, DatabaseInterface rows, shared preferences and the list's rows. Every
 * test first calls openVehicles, which sets the shared fields mc and main that tearDown and the
 * helpers use. The static Gallery provider stands in for the photo picker, and Gallery.path tells
 * it which file the picked image resolves to. Edits are made by setting EditText text and clicking
 * the action_save menu item on the activity in front.
 */
package ixdavel.andriod.mileagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class VehiclesTest {
    /**
     * Controller of the launched MainActivity; App.back, App.startedOver and tearDown all act on
     * it, so openVehicles must have set it.
     */
    private ActivityController<MainActivity> mc;
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        mc.pause().stop().destroy();
        // The app keeps one database helper for the process; a new test is a new install.
        App.newInstall();
    }

    @Test
    public void addRefusesBadNamesThenListsTheVehicleEverywhere() {
        Vehicle list = openVehicles();
        GetRegistration reg = startAdd();
        EditText make = (EditText) reg.findViewById(R.id.editTextMake);
        EditText model = (EditText) reg.findViewById(R.id.editTextModel);

        // An empty form is refused at save with invalid_veh_msg1.
        save(reg);
        assertEquals(App.text(R.string.invalid_veh_msg1), ShadowToast.getTextOfLatestToast());
        // A comma is dropped as it is typed, "Hon,da" becoming "Honda", with its own toast, while
        // a double quote stays in the text and is refused only at save.
        make.setText("Hon,da");
        assertEquals("Honda", make.getText().toString());
        assertEquals(App.text(R.string.mk_model_comma_err), ShadowToast.getTextOfLatestToast());
        model.setText("Ci\"vic");
        save(reg);
        assertEquals(App.text(R.string.invalid_double_quotes), ShadowToast.getTextOfLatestToast());
        // After each refusal the form stays open.
        assertFalse(reg.isFinishing());

        model.setText("Civic");
        ((EditText) reg.findViewById(R.id.editTextYear)).setText("2015");
        ((EditText) reg.findViewById(R.id.editTextLic)).setText("ABC123");
        ((EditText) reg.findViewById(R.id.editTextVin)).setText("VIN9");
        ((EditText) reg.findViewById(R.id.editTextInsuranceNo)).setText("INS7");
        // Notes are entered through a dialog whose mic starts speech recognition; the first
        // result, "blue one", fills the notes and the positive button keeps them.
        reg.findViewById(R.id.EditTextNotes).performClick();
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        notes.findViewById(R.id.imageViewMicNotes).performClick();
        Intent speech = shadowOf(reg).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(reg).receiveResult(speech, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("blue one"))));
        App.click(notes, DialogInterface.BUTTON_POSITIVE);
        save(reg);

        assertTrue(reg.isFinishing());
        assertEquals(App.text(R.string.rec_added), ShadowToast.getTextOfLatestToast());
        // A vehicle's key is make and model joined by a space; columns 1 to 7 hold make, model,
        // year, licence, VIN, insurance number and notes.
        Cursor c = new DatabaseInterface(main).getVehDetails("Honda Civic");
        assertTrue(c.moveToFirst());
        assertEquals(Arrays.asList("Honda", "Civic", "2015", "ABC123", "VIN9", "INS7", "blue one"),
                Arrays.asList(c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7)));
        App.back(mc);
        // The list then holds the default car and the new vehicle, and the home screen's active
        // vehicle spinner (row 0 opens AddTrip) has the same two.
        assertEquals(Arrays.asList(App.text(R.string.def_car), "Honda Civic"), names(list));
        Spinner homeVehicles = (Spinner) ((AddTrip) App.openRow(main, 0)).getView().findViewById(R.id.spinnerActiveVeh);
        assertEquals(2, homeVehicles.getCount());
        assertEquals("Honda Civic", homeVehicles.getItemAtPosition(1));
    }

    @Test
    public void backWithUnsavedTextOffersToSave() {
        openVehicles();
        GetRegistration reg = startAdd();
        ((EditText) reg.findViewById(R.id.editTextModel)).setText("Golf");
        reg.onBackPressed();
        App.settle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(App.text(R.string.save_and_exit), shadowOf(ask).getMessage());
        App.click(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(reg.isFinishing());
        // With only a model typed, the stored name is "Golf", with no space before it.
        assertTrue(new DatabaseInterface(main).getVehDetails("Golf").moveToFirst());
    }

    @Test
    public void tappingARowMakesItActiveForHome() {
        Vehicle list = openVehicles();
        addVehicle("Ford", "Focus");
        radio(list, "Ford Focus").performClick();

        assertEquals("Ford Focus", activeVehicle());
        // The toast is the vehicle's name followed directly by activated_msg.
        assertEquals("Ford Focus" + App.text(R.string.activated_msg), ShadowToast.getTextOfLatestToast());
        // The radio states are asserted only after App.frames(main) has run, not right after the
        // click.
        App.frames(main);
        assertTrue(radio(list, "Ford Focus").isChecked());
        assertFalse(radio(list, App.text(R.string.def_car)).isChecked());
        Spinner homeVehicles = (Spinner) ((AddTrip) App.openRow(main, 0)).getView().findViewById(R.id.spinnerActiveVeh);
        assertEquals("Ford Focus", homeVehicles.getSelectedItem());
    }

    @Test
    public void editSavesTheFieldsAndRenamesTheTripsAndTheActiveVehicle() {
        Vehicle list = openVehicles();
        // Two trips on the default car, odometer 100 to 120 and 120 to 150, so the rename has
        // records to carry over.
        App.trip(App.text(R.string.def_car), System.currentTimeMillis(), 0, 100, 120).add();
        App.trip(App.text(R.string.def_car), System.currentTimeMillis(), 0, 120, 150).add();
        GetRegistration reg = rowMenu(list, App.text(R.string.def_car), R.string.edit);
        // The default car's whole name comes back in the make field.
        assertEquals(App.text(R.string.def_car), ((EditText) reg.findViewById(R.id.editTextMake)).getText().toString());
        ((EditText) reg.findViewById(R.id.editTextMake)).setText("Kia");
        ((EditText) reg.findViewById(R.id.editTextModel)).setText("Rio");
        ((EditText) reg.findViewById(R.id.editTextLic)).setText("K1");
        save(reg);

        assertEquals(App.text(R.string.rec_upd), ShadowToast.getTextOfLatestToast());
        DatabaseInterface db = new DatabaseInterface(main);
        Cursor c = db.getVehDetails("Kia Rio");
        assertTrue(c.moveToFirst());
        // Column 4 is the licence.
        assertEquals("K1", c.getString(4));
        // Both trips now carry the new name and none the old, and because the default car was
        // active the active vehicle is renamed too.
        assertEquals(2, db.findAllRecords("Kia Rio").getCount());
        assertEquals(0, db.findAllRecords(App.text(R.string.def_car)).getCount());
        assertEquals("Kia Rio", activeVehicle());
        App.back(mc);
        assertEquals(Arrays.asList("Kia Rio"), names(list));
    }

    @Test
    public void deleteRemovesTheVehicleAndItsTripsAndLeavesNoneActive() {
        Vehicle list = openVehicles();
        addVehicle("Ford", "Focus");
        App.trip(App.text(R.string.def_car), System.currentTimeMillis(), 0, 100, 120).add();
        App.trip("Ford Focus", System.currentTimeMillis(), 0, 10, 20).add();
        GetRegistration reg = rowMenu(list, App.text(R.string.def_car), R.string.delete);
        // The delete form shows its fields disabled; its save action deletes.
        assertFalse(reg.findViewById(R.id.editTextMake).isEnabled());
        save(reg);

        assertEquals(App.text(R.string.rec_del), ShadowToast.getTextOfLatestToast());
        DatabaseInterface db = new DatabaseInterface(main);
        assertFalse(db.getVehDetails(App.text(R.string.def_car)).moveToFirst());
        assertEquals(0, db.findAllRecords(App.text(R.string.def_car)).getCount());
        // Only the deleted vehicle's trips go; the Ford Focus trip stays.
        assertEquals(1, db.findAllRecords("Ford Focus").getCount());
        SharedPreferences sp = main.getSharedPreferences(App.text(R.string.SPVehId), 0);
        // The default passed is true, so this fails unless SPCRegIsSet was written as false.
        assertFalse(sp.getBoolean(App.text(R.string.SPCRegIsSet), true));
        assertEquals(App.text(R.string.NoActVehMsg), activeVehicle());
        // The static MainActivity.vehid list drops the deleted name.
        assertEquals(Arrays.asList("Ford Focus"), MainActivity.vehid);
    }

    @Test
    public void galleryPhotoShowsIsStoredAndOpensInTheViewer() throws Exception {
        Vehicle list = openVehicles();
        File photo = new File(main.getFilesDir(), "car.png");
        // A 40 by 30 black PNG that the form and the viewer can decode.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Gallery.path = photo.getPath();
        GetRegistration reg = startAdd();
        ((EditText) reg.findViewById(R.id.editTextMake)).setText("Mini");

        reg.findViewById(R.id.imageViewAddPhoto).performClick();
        Intent pick = shadowOf(reg).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The form resolves the picked URI through Gallery.query to the file path, shows the image
        // and reveals the edit-photo icon.
        shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        ImageView pic = (ImageView) reg.findViewById(R.id.imageViewPic);
        assertTrue(pic.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.imageViewEditPhoto).getVisibility());

        // Tapping the picture opens ReceiptView with the file path in the BundleReceiptPath extra,
        // and the viewer decodes the file on setup.
        pic.performClick();
        Intent view = shadowOf(reg).getNextStartedActivity();
        assertEquals(ReceiptView.class.getName(), view.getComponent().getClassName());
        assertEquals(photo.getPath(), view.getStringExtra(App.text(R.string.BundleReceiptPath)));
        ReceiptView viewer = Robolectric.buildActivity(ReceiptView.class, view).setup().get();
        assertNotNull(((ImageView) viewer.findViewById(R.id.imageViewReceiptView)).getDrawable());

        save(reg);
        Cursor c = new DatabaseInterface(main).getVehDetails("Mini");
        assertTrue(c.moveToFirst());
        // Column 8 stores the photo's file path, not the content URI.
        assertEquals(photo.getPath(), c.getString(8));
        App.back(mc);
        // Each list row's picture sits beside its radio button in the same parent view.
        ImageView rowPic = (ImageView) ((View) radio(list, "Mini").getParent()).findViewById(R.id.imageViewPic);
        assertTrue(rowPic.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void rotatingTheAddFormKeepsThePickedPhotoAndItsSaveDialog() throws Exception {
        openVehicles();
        String photo = galleryPhoto(40, 30);
        shadowOf(main).clickMenuItem(R.id.action_save);
        // A controller, not just the activity, is needed here so App.rotate can recreate the form.
        ActivityController<GetRegistration> rc = App.startedOverController(mc, GetRegistration.class);
        ((EditText) rc.get().findViewById(R.id.editTextMake)).setText("Mini");
        pickPhoto(rc.get());
        GetRegistration reg = App.rotate(rc);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.imageViewEditPhoto).getVisibility());

        reg.onBackPressed();
        App.settle();
        reg = App.rotate(rc);
        // The save question lives in a DialogFragment tagged "save alert", so after a rotation it
        // is found again and its positive button still saves.
        DialogFragment ask = (DialogFragment) reg.getSupportFragmentManager().findFragmentByTag("save alert");
        App.click((AlertDialog) ask.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(reg.isFinishing());
        Cursor c = new DatabaseInterface(main).getVehDetails("Mini");
        assertTrue(c.moveToFirst());
        assertEquals(photo, c.getString(8));
    }

    @Test
    public void aBigPhotoIsThumbnailedSmallInTheList() throws Exception {
        Vehicle list = openVehicles();
        galleryPhoto(1600, 1200);
        GetRegistration reg = startAdd();
        ((EditText) reg.findViewById(R.id.editTextMake)).setText("Mini");
        pickPhoto(reg);
        save(reg);
        App.back(mc);

        ImageView rowPic = (ImageView) ((View) radio(list, "Mini").getParent()).findViewById(R.id.imageViewPic);
        // A 1600 by 1200 photo is shown in its list row at a width of 150 or less.
        assertTrue(((BitmapDrawable) rowPic.getDrawable()).getBitmap().getWidth() <= 150);
    }

    /** A black photo of this size in the gallery; returns its path. */
    private String galleryPhoto(int width, int height) throws Exception {
        // Each call writes to the same car.png, replacing any earlier photo.
        File photo = new File(main.getFilesDir(), "car.png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", photo);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // Gallery.path is static, so the latest call decides what every later pick resolves to.
        Gallery.path = photo.getPath();
        return photo.getPath();
    }

    /** Taps add photo and picks the gallery's photo. */
    private static void pickPhoto(GetRegistration reg) {
        // The picked URI is fixed; only Gallery.path decides the file.
        reg.findViewById(R.id.imageViewAddPhoto).performClick();
        Intent pick = shadowOf(reg).getNextStartedActivityForResult().intent;
        shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
    }

    /** The gallery: its content row gives the picked image's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by every Gallery instance and every test; set before a pick.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * The URI, projection, selection and sort are ignored: any query gives one row whose DATA
         * column holds path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Vehicle openVehicles() {
        mc = App.launchController();
        main = mc.get();
        // Row 5 of the main screen's list opens the vehicles screen.
        Vehicle list = (Vehicle) App.openRow(main, 5);
        // Clears activities started so far, so the next started activity a test reads is its own.
        shadowOf(main).clearNextStartedActivities();
        return list;
    }

    /** The Vehicles screen's add action. */
    private GetRegistration startAdd() {
        // On the vehicles screen the action_save menu item is the add action.
        shadowOf(main).clickMenuItem(R.id.action_save);
        return App.startedOver(mc, GetRegistration.class);
    }

    private void addVehicle(String make, String model) {
        GetRegistration reg = startAdd();
        ((EditText) reg.findViewById(R.id.editTextMake)).setText(make);
        ((EditText) reg.findViewById(R.id.editTextModel)).setText(model);
        save(reg);
        // Returns to the vehicles list so the caller can go on with it.
        App.back(mc);
    }

    private static void save(Activity a) {
        // On the form, action_save saves, updates or deletes, depending on how the form was
        // opened.
        shadowOf(a).clickMenuItem(R.id.action_save);
    }

    /** Taps a row's more icon and the popup's item with the given title. */
    private GetRegistration rowMenu(Vehicle list, String vehicle, int title) {
        ((View) radio(list, vehicle).getParent()).findViewById(R.id.imageViewMore).performClick();
        // The row's popup is the last window added, so its list is found in that window's views.
        ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView items = find(windows.get(windows.size() - 1));
        // Every item whose text equals the title is clicked; the view passed is null.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(App.text(title)))
                items.performItemClick(null, i, i);
        }
        return App.startedOver(mc, GetRegistration.class);
    }

    private static ListView find(View v) {
        // Depth-first and in child order: the first ListView found wins, and null is returned when
        // the tree has none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    private static RadioButton radio(Vehicle list, String vehicle) {
        ListView lv = list.getListView();
        // Only rows the ListView currently has as children are searched, so the vehicle's row must
        // be laid out.
        for (int i = 0; i < lv.getChildCount(); i++) {
            RadioButton rb = (RadioButton) lv.getChildAt(i).findViewById(R.id.radioVeh);
            if (rb.getText().toString().equals(vehicle)) return rb;
        }
        // A missing row fails the test with the vehicle's name.
        throw new AssertionError("no row " + vehicle);
    }

    private static ArrayList<String> names(Vehicle list) {
        ArrayList<String> names = new ArrayList<>();
        // Reads the adapter, so rows that are not laid out are included too.
        for (int i = 0; i < list.getListAdapter().getCount(); i++) names.add((String) list.getListAdapter().getItem(i));
        return names;
    }

    private String activeVehicle() {
        // Null when no active vehicle was ever stored.
        return main.getSharedPreferences(App.text(R.string.SPVehId), Context.MODE_PRIVATE).getString(App.text(R.string.SPCVehId), null);
    }
}
