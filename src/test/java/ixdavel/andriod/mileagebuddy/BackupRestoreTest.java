/*
 * Robolectric tests of the Backup and Restore screen, drawer row 3, which writes the database to
 * CSV files in the public Downloads folder and reads them back, or sends the user to Drive. The
 * main tests build a log with logWithTwoVehiclesBackedUpToPhone, which records Log's rows and
 * backs up to the phone. freshInstall then wipes the database and preferences but keeps the files,
 * and a restore must bring back the same Log rows. Backups run in the background, so await polls
 * the main looper until a dialog message or toast appears. Each test starts with the static
 * database helper reset.
 */
package ixdavel.andriod.mileagebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * The ids of the two radio buttons in the backup and restore choice dialog.
     */
    private static final int DRIVE = R.id.radioGD, PHONE = R.id.radioPhone;

    /** DatabaseHelper keeps its instance, and with it the last test's database, in a static. */
    @Before
    public void freshDatabase() throws Exception {
        App.newInstall();
    }

    @Test
    public void phoneBackupThenRestoreOnAFreshInstallGivesBackTheLog() throws Exception {
        MainActivity main = App.launch();
        List<String> logBefore = logWithTwoVehiclesBackedUpToPhone(main);

        freshInstall(main);
        main = App.launch();
        // Restoring from the phone first asks for confirmation, with a message that names the
        // Downloads path.
        choose((BackupRestore) App.openRow(main, 3), R.id.textViewChooseManualRestore, PHONE);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(App.text(R.string.csv_imp_msg) + downloads().getPath(), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle();
        assertEquals(App.text(R.string.csv_success_msg), ShadowToast.getTextOfLatestToast());

        // MainActivity.vehid is the static vehicle list, back in the order of the backup.
        assertEquals(Arrays.asList("Honda Civic", "Ford Focus"), MainActivity.vehid);
        assertEquals(logBefore, logRows(main));
        // Log lists the newest trip first, so index 2 is the first trip: 1234.5 − 1200 = 34.5 mi.
        // Its deduction of 18.63 is 34.5 times the business rate, with no parking or toll.
        assertTrue(logBefore.get(2).startsWith("5-Dec-2023|Home|-Office|Business|(+34.5) mi|18.63"));
    }

    /** ImportGDtoDB hands each downloaded file to importFromGD; here the files come from the phone backup. */
    @Test
    public void driveRestoreOfTheSameFilesGivesBackTheLog() throws Exception {
        MainActivity main = App.launch();
        List<String> logBefore = logWithTwoVehiclesBackedUpToPhone(main);

        freshInstall(main);
        main = App.launch();
        DatabaseInterface db = new DatabaseInterface(main);
        // The files are imported in this order: vehicles, then trip types, then the log, each into
        // the table named beside it.
        assertEquals("pass", db.importFromGD(new FileInputStream(new File(downloads(), "Vehicles.csv")), "Veh_Table"));
        assertEquals("pass", db.importFromGD(new FileInputStream(new File(downloads(), "Trip_Types.csv")), "Exp_Type_Table"));
        assertEquals("pass", db.importFromGD(new FileInputStream(new File(downloads(), "Trip_Log.csv")), "Log_Table"));
        assertEquals(Arrays.asList("Honda Civic", "Ford Focus"), MainActivity.vehid);
        assertEquals(logBefore, logRows(main));
    }

    /** A new phone where a vehicle was added before the restore: the backed-up vehicles come back beside it. */
    @Test
    public void phoneRestoreOverAnAddedVehicleBringsBackTheBackedUpOnes() throws Exception {
        MainActivity main = App.launch();
        logWithTwoVehiclesBackedUpToPhone(main);
        freshInstall(main);
        main = App.launch();
        new DatabaseInterface(main).addVeh("Toyota", "Yaris", "", "", "", "", "", "");
        choose((BackupRestore) App.openRow(main, 3), R.id.textViewChooseManualRestore, PHONE);
        App.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(App.text(R.string.csv_success_msg), ShadowToast.getTextOfLatestToast());
        // The fresh default car and the vehicle added before the restore stay first, and the
        // restored vehicles follow.
        assertEquals(Arrays.asList(App.text(R.string.def_car), "Toyota Yaris", "Honda Civic", "Ford Focus"), MainActivity.vehid);
        Cursor ford = new DatabaseInterface(main).getVehDetails("Ford Focus");
        assertTrue(ford.moveToFirst());
        // Column 6 is the insurance field, and its comma survives the CSV round trip.
        assertEquals("State Farm, 123", ford.getString(6));
    }

    /** The backup and restore choices are made again after a turn of the device, and still work. */
    @Test
    public void backupAndRestoreDialogsOutliveARotation() throws Exception {
        ActivityController<MainActivity> controller = App.launchController();
        for (int entry : new int[]{R.id.textViewChooseManualBackup, R.id.textViewChooseManualRestore}) {
            ((BackupRestore) App.openRow(controller.get(), 3)).getView().findViewById(entry).performClick();
            App.settle();
            App.rotate(controller);
            // After the turn, the latest dialog is the rebuilt one, and its radio button and
            // button are used.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((RadioButton) dialog.findViewById(PHONE)).performClick();
            if (entry == R.id.textViewChooseManualBackup) {
                // The backup result comes from a background task, so await taps OK and then polls
                // for the success message.
                assertEquals(App.text(R.string.exp_success_msg) + downloads(), await(() -> message(ShadowAlertDialog.getLatestAlertDialog()),
                        () -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
            } else {
                App.click(dialog, DialogInterface.BUTTON_POSITIVE);
                // The first click confirms the phone choice, and the second accepts the restore
                // confirmation.
                App.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
                assertEquals(App.text(R.string.csv_success_msg), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void phoneRestoreAfterRenamingTheBackedUpVehicleGoesOn() throws Exception {
        MainActivity main = App.launch();
        App.trip(App.text(R.string.def_car), App.at(2023, Calendar.DECEMBER, 5, 9, 15), 60, 1200, 1234.5f).add();
        BackupRestore backup = (BackupRestore) App.openRow(main, 3);
        await(() -> message(ShadowAlertDialog.getLatestAlertDialog()), () -> choose(backup, R.id.textViewChooseManualBackup, PHONE));
        // Vehicle 1 is renamed after the backup, so the backed-up log still names the old vehicle.
        new DatabaseInterface(main).updateVeh(1, "Honda", "Civic", "", "", "", "", "", "", App.text(R.string.def_car));

        choose(backup, R.id.textViewChooseManualRestore, PHONE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle();
        assertEquals(App.text(R.string.csv_success_msg), ShadowToast.getTextOfLatestToast());
        // The restore still succeeds, and Log shows a single trip.
        assertEquals(1, logRows(main).size());
    }

    @Test
    public void phoneBackupWithNoVehicleFails() throws Exception {
        MainActivity main = App.launch();
        // With the only vehicle deleted there is nothing to export, and the backup reports an
        // error toast.
        new DatabaseInterface(main).deleteVeh(1, App.text(R.string.def_car));
        BackupRestore backup = (BackupRestore) App.openRow(main, 3);
        String toast = await(ShadowToast::getTextOfLatestToast, () -> choose(backup, R.id.textViewChooseManualBackup, PHONE));
        assertEquals(App.text(R.string.exp_err_msg), toast);
    }

    @Test
    public void phoneRestoreWithoutVehiclesCsvIsRefused() throws Exception {
        MainActivity main = App.launch();
        downloads().mkdirs();
        // Downloads holds only a trip log with a header line, and no Vehicles.csv.
        Files.write(new File(downloads(), "Trip_Log.csv").toPath(), "Row ID\n".getBytes());
        BackupRestore backup = (BackupRestore) App.openRow(main, 3);
        choose(backup, R.id.textViewChooseManualRestore, PHONE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle();
        assertEquals(App.text(R.string.imp_err_msg2), ShadowToast.getTextOfLatestToast());
        // The refused restore leaves the vehicle list as installed.
        assertEquals(Arrays.asList(App.text(R.string.def_car)), MainActivity.vehid);
    }

    @Test
    public void driveBackupAndRestoreStopAtThePlayServicesCheck() {
        MainActivity main = App.launch();
        // Earlier started activities are cleared, so the final check sees only what the Drive
        // choices start.
        shadowOf(main).clearNextStartedActivities();
        BackupRestore backup = (BackupRestore) App.openRow(main, 3);
        for (int view : new int[]{R.id.textViewChooseManualBackup, R.id.textViewChooseManualRestore}) {
            Dialog choice = choose(backup, view, DRIVE);
            // Without Play services the Drive choice shows its own error dialog, separate from the
            // choice dialog, along with a toast.
            Dialog error = ShadowDialog.getLatestDialog();
            assertNotEquals(choice, error);
            assertTrue(error.isShowing());
            assertEquals(App.text(R.string.gs_err_msg2), ShadowToast.getTextOfLatestToast());
            // The dialog is dismissed and the toasts reset, so the second pass checks only its own
            // results.
            error.dismiss();
            ShadowToast.reset();
        }
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /**
     * Two vehicles (the default car renamed, as the Vehicles screen does, and one added with a comma
     * in its insurance number), a trip type added and three trips, then Backup, "phone": returns
     * what Log showed before.
     */
    private static List<String> logWithTwoVehiclesBackedUpToPhone(MainActivity main) throws Exception {
        DatabaseInterface db = new DatabaseInterface(main);
        // The default car, id 1, is renamed by passing its old name as the last argument.
        db.updateVeh(1, "Honda", "Civic", "2015", "ABC123", "", "", "", "", App.text(R.string.def_car));
        db.addVeh("Ford", "Focus", "2018", "XYZ789", "", "State Farm, 123", "", "");
        db.addType("Client visit");
        String business = App.text(R.string.business), personal = App.text(R.string.personal);
        // Each trip takes the rate of its own type, so the deductions shown differ by type.
        assertNotEquals(-1, App.trip("Honda Civic", App.at(2023, Calendar.DECEMBER, 5, 9, 15), 60, 1200, 1234.5f).places("Home", "Office")
                .type(business).rate(db.getRate(business)).add());
        assertNotEquals(-1, App.trip("Honda Civic", App.at(2024, Calendar.JANUARY, 31, 9, 15), 60, 1234.5f, 1300).places("Office", "Clinic")
                .type("Client visit").rate(db.getRate("Client visit")).add());
        assertNotEquals(-1, App.trip("Ford Focus", App.at(2024, Calendar.MARCH, 1, 9, 15), 60, 500, 520).places("Depot", "")
                .type(personal).rate(db.getRate(personal)).add());
        // The static vehicle list is refreshed from the database before Log is read.
        MainActivity.storeVehids();
        List<String> log = logRows(main);

        BackupRestore screen = (BackupRestore) App.openRow(main, 3);
        String message = await(() -> message(ShadowAlertDialog.getLatestAlertDialog()),
                () -> choose(screen, R.id.textViewChooseManualBackup, PHONE));
        assertEquals(App.text(R.string.exp_success_msg) + downloads(), message);
        // Each file holds a header plus one line per row. Six trip types means five existed before
        // the one added here.
        assertCsv(new File(downloads(), "Vehicles.csv"), "Row ID,Make,Model,", 2);
        assertCsv(new File(downloads(), "Trip_Log.csv"), "Row ID,Vehicle ID,Departure Date,", 3);
        assertCsv(new File(downloads(), "Trip_Types.csv"), "Row ID,Trip Type,Tax Deduction Rate", 6);
        return log;
    }

    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Opens Log from the drawer and reads each row as it is shown. */
    private static List<String> logRows(MainActivity main) {
        FuelLog log = (FuelLog) App.openRow(main, 1);
        ListAdapter rows = log.getListView().getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // getView with a null convertView builds every row, including those that would be off
            // screen.
            View row = rows.getView(i, null, log.getListView());
            StringBuilder line = new StringBuilder();
            for (int id : new int[]{R.id.textViewDate, R.id.textViewDepLoc, R.id.textViewArrLoc, R.id.textViewType,
                    R.id.textViewDist, R.id.textViewTaxDed}) {
                // The six fields are joined with "|", which gives lines like the one checked in
                // the first test.
                line.append(line.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
            }
            shown.add(line.toString());
        }
        return shown;
    }

    /** Taps a backup screen entry, picks phone or Drive in its dialog and taps the dialog's button. */
    private static Dialog choose(BackupRestore backup, int entry, int where) {
        backup.getView().findViewById(entry).performClick();
        App.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(where)).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle();
        return dialog;
    }

    /** Runs the action, then lets the main looper run until the background task's result appears. */
    private static String await(Supplier<String> result, Runnable action) throws InterruptedException {
        // Up to 500 tries about 10 ms apart, roughly five seconds. The sleep gives the background
        // task time to run, and a null or empty value counts as not yet there.
        action.run();
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            String now = result.get();
            if (now != null && !now.isEmpty())
                return now;
            Thread.sleep(10);
        }
        throw new AssertionError("no result");
    }

    private static String message(AlertDialog dialog) {
        // A null dialog gives null, so await keeps waiting until a dialog is shown.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void assertCsv(File csv, String header, int rows) throws Exception {
        List<String> lines = Files.readAllLines(csv.toPath());
        assertTrue(lines.get(0), lines.get(0).startsWith(header));
        // The line count must be exactly the header plus the expected rows.
        assertEquals(1 + rows, lines.size());
    }

    /** Leaves the files in Downloads and clears the app's data, as a reinstall on a new phone would. */
    private static void freshInstall(MainActivity main) {
        main.finish();
        // The helper is closed before its file is deleted.
        DatabaseHelper.closeDB();
        Context context = App.context();
        context.deleteDatabase("DB_MileageBuddy");
        // listFiles returns null when the shared_prefs folder does not exist, so the loop then
        // runs over nothing.
        File[] prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        for (File p : prefs == null ? new File[0] : prefs)
            context.getSharedPreferences(p.getName().replace(".xml", ""), 0).edit().clear().commit();
        assertFalse(context.getDatabasePath("DB_MileageBuddy").exists());
    }
}
