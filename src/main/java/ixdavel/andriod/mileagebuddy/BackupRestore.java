/*
 * Backs up the vehicle, trip log and trip type tables as CSV files, either kept in the public
 * Downloads folder or uploaded into a Drive folder named after the app, and restores them from
 * Drive or from that local folder. The dialogs' Drive branch creates the credential and opens the
 * account chooser. onActivityResult then sets the account, builds the Drive client and starts
 * ExportDBtoCSV or ImportGDtoDB. A recoverable auth error inside a task opens the consent screen,
 * whose result reruns that task or reopens the chooser. Both tasks share crd, service and one
 * notification id, and file ids saved to preferences at backup are restore's fallback.
 */
package ixdavel.andriod.mileagebuddy;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The inner tasks are non-static, so they read this fragment's mainActivity, crd and service
 * directly. The two dialog classes are static and reach the fragment through their target fragment
 * instead.
 */
public class BackupRestore extends Fragment {
    /**
     * Host activity, captured in onCreate. The tasks use it for strings, preferences, the database
     * helper, toasts and notifications, including from the background thread.
     */
    Activity mainActivity;
    /**
     * This fragment itself, set in onCreate. The tasks start activities through it so that their
     * results come back to this fragment's onActivityResult.
     */
    private BackupRestore frag;
    /**
     * OAuth credential made by a dialog right before the account chooser opens. onActivityResult
     * sets its account, and both tasks read the selected account's name to limit Drive searches to
     * files that account owns.
     */
    private GoogleAccountCredential crd;
    /**
     * Drive client, rebuilt each time an account is chosen under request code 1 or 3. After a
     * consent screen (codes 2 and 4) the existing client is reused.
     */
    private Drive service;
    /**
     * Request code of the notification's PendingIntent, shared by both tasks.
     */
    private final int backupRestoreNotiId = 1010;
    /**
     * Notification id shared by backup and restore, so each progress update replaces the one
     * before it and a "skip" result can cancel it.
     */
    private final int backupRestoreNoti = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();
        frag = this;
        // Sets the host's static screen index before invalidateOptionsMenu, so the menu the
        // activity rebuilds sees this screen's index.
        MainActivity.pos = 6;
        mainActivity.invalidateOptionsMenu();
    }

    /**
     * Each option has a title label and a description label, and both open the same dialog. The
     * dialog is targeted at this fragment so it can call the fragment's private checks and start
     * the account chooser from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View vu = inflater.inflate(R.layout.backup_restore, container, false);
        TextView tv_manual_backup = (TextView) vu.findViewById(R.id.textViewChooseManualBackup);
        TextView tv_manual_backup_desc = (TextView) vu.findViewById(R.id.textViewChooseManualBackupDesc);
        TextView tv_manual_restore = (TextView) vu.findViewById(R.id.textViewChooseManualRestore);
        TextView tv_manual_restore_desc = (TextView) vu.findViewById(R.id.textViewChooseManualRestoreDesc);
        tv_manual_backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target set here is what the dialog reads back in onCreateDialog. Both
                // dialogs share the "exim" tag.
                DialogFragment exAlert = new ExDialogFragment();
                exAlert.setTargetFragment(BackupRestore.this, 0);
                exAlert.show(getFragmentManager().beginTransaction(), "exim");
            }
        });
        tv_manual_backup_desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment exAlert = new ExDialogFragment();
                exAlert.setTargetFragment(BackupRestore.this, 0);
                exAlert.show(getFragmentManager().beginTransaction(), "exim");
            }
        });
        // The restore labels open ImDialogFragment in the same way.
        tv_manual_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment imAlert = new ImDialogFragment();
                imAlert.setTargetFragment(BackupRestore.this, 0);
                imAlert.show(getFragmentManager().beginTransaction(), "exim");
            }
        });
        tv_manual_restore_desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment imAlert = new ImDialogFragment();
                imAlert.setTargetFragment(BackupRestore.this, 0);
                imAlert.show(getFragmentManager().beginTransaction(), "exim");
            }
        });
        return vu;
    }

    /**
     * Routes results by request code: 1 and 3 come from the account chooser for backup and
     * restore, and 2 and 4 come from the consent screen a task opened after a recoverable auth
     * error. A cancelled chooser does nothing. A refused consent reopens the chooser, so the user
     * can pick another account.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            switch (requestCode) {
                case 1: {
                    // The chooser returns the account name as an extra. Without RESULT_OK or that
                    // extra, nothing further happens.
                    if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            crd.setSelectedAccountName(accountName);
                            // The client is built after the account is set, so its requests carry
                            // that account's token.
                            service = getDriveService(crd);
                            try {
                                // Errors while starting the task show a toast here. Errors inside
                                // the task are reported by the task itself.
                                new ExportDBtoCSV().execute("GD");
                            } catch (Exception e) {
                                Toast.makeText(mainActivity, getString(R.string.exp_err_msg), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    // Consent granted: crd and service still hold the account from case 1, so the
                    // export starts over from its first step.
                    if (resultCode == Activity.RESULT_OK) {
                        new ExportDBtoCSV().execute("GD");
                    } else {
                        // Consent refused: the chooser reopens under code 1, which leads through
                        // case 1 again.
                        frag.startActivityForResult(crd.newChooseAccountIntent(), 1);
                    }
                    break;
                }
                // Restore counterpart of case 1. The import task ignores its argument.
                case 3: {
                    if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            crd.setSelectedAccountName(accountName);
                            service = getDriveService(crd);
                            try {
                                new ImportGDtoDB().execute("");
                            } catch (Exception e) {
                                Toast.makeText(mainActivity, getString(R.string.imp_err_msg), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // Restore counterpart of case 2: either rerun the import or reopen the chooser
                    // under code 3.
                    if (resultCode == Activity.RESULT_OK) {
                        new ImportGDtoDB().execute("");
                    } else {
                        frag.startActivityForResult(crd.newChooseAccountIntent(), 3);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception from the cases ends here with a generic services error toast instead
            // of reaching the framework.
            e.printStackTrace();
            Toast.makeText(mainActivity, getString(R.string.gs_err_msg), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Combines Android's compatible HTTP transport, a Gson JSON factory and the credential. The
     * credential acts as the request initializer that adds the OAuth token to each call.
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .build();
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the library's own
     * fix-it dialog when the error is user-resolvable and returns false either way, so the
     * caller's toast still appears.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(mainActivity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(mainActivity, result, 23).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false when there is no active network or the active one is not connected. This is
     * checked only before the Drive branch starts, not during uploads.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Flattens an exception into one line for analytics events: its toString, then every stack
     * frame, each followed by ", ". For example, an IOException with message x thrown through two
     * frames gives three parts, each with a separator, so the text ends in a trailing ", ".
     */
    public static String getDescription(final Exception t) {
        final StringBuilder result = new StringBuilder();
        result.append(t.toString());
        result.append(", ");
        for (final StackTraceElement element : t.getStackTrace()) {
            final String oneElement = element.toString();
            result.append(oneElement);
            result.append(", ");
        }
        return result.toString();
    }

    /**
     * A value holding a comma is written in double quotes, with its own double quotes doubled, so
     * that it stays one column. Any other value is written as it is.
     */
    private static String csvValue(String value) {
        // Only a comma triggers quoting: a,"b" becomes "a,""b""", while 5"x, which has no comma,
        // comes back unchanged. A null value comes back as null.
        if (value != null && value.contains(","))
            return "\"" + value.replace("\"", "\"\"") + "\"";
        return value;
    }

    /**
     * Writes Vehicles.csv, Trip_Log.csv and Trip_Types.csv into Downloads. With "GD", it uploads
     * each file into the app's Drive folder right after writing it and then deletes the local
     * copy. It returns its argument on success, "fail" on error, or "skip" when a consent screen
     * was opened, and onPostExecute picks its message from that value.
     */
    public class ExportDBtoCSV extends AsyncTask<String, String, String> {
        /**
         * Local files and their folder. expDir is kept so the CSV success dialog can show the
         * path.
         */
        java.io.File expFile1, expFile2, expFile3, expDir;

        /**
         * type[0] is "CSV" or "GD". Vehicles are written and uploaded first, then the trip log,
         * then trip types. The first stage that fails ends the run, so stages already uploaded
         * stay on Drive.
         */
        protected String doInBackground(String... type) {
            DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
            // Preferences file where the Drive ids of the uploaded files are stored for restore to
            // fall back on.
            SharedPreferences SPObj = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPGD), Activity.MODE_PRIVATE);
            SharedPreferences.Editor SPEditor = SPObj.edit();
            String folderId = null;
            // The public Downloads folder. An empty child name makes this File point at the folder
            // itself.
            expDir = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "");
            // mkdir creates only this last level, and its result is not checked. A missing folder
            // shows up later as a FileWriter error, caught by the outer catch.
            if (!expDir.exists())
                expDir.mkdir();
            try {
                // Drive only: the app folder is located or created before any file is written, so
                // every upload below has a parent id.
                if (type[0].equals("GD")) {
                    // The third value tells onProgressUpdate how to show the message: "toast"
                    // gives a toast, and anything else gives a notification.
                    publishProgress(new String[]{mainActivity.getString(R.string.exp_data_msg), " ", "toast"});
                    /** Finding the app folder in Drive, creating it if missing */
                    publishProgress(new String[]{mainActivity.getString(R.string.exp_noti_title), mainActivity.getString(R.string.uploading_vehicle), "uploading"});
                    try {
                        List<File> result = new ArrayList<File>();
                        // A single list request whose page token the loop below updates in place.
                        Drive.Files.List folder_request = service.files().list();
                        // Matches non-trashed folders that carry the app name as their title and
                        // are owned by the selected account.
                        folder_request.setQ("mimeType='" + "application/vnd.google-apps.folder" + "' and trashed=false and title='" + mainActivity.getString(R.string.app_name) + "' and '" + crd.getSelectedAccount().name + "' in owners");
                        DateTime folderModDt=null;
                        // Reads every result page. A null or empty next-page token ends the loop.
                        do {
                            FileList files = folder_request.execute();
                            result.addAll(files.getItems());
                            folder_request.setPageToken(files.getNextPageToken());
                        } while (folder_request.getPageToken() != null && folder_request.getPageToken().length() > 0);
                        // Keeps the most recently modified folder. With folders modified at 100
                        // and 250, the second wins; on equal times, the first one found stays.
                        for (int i = 0; i < result.size(); i++) {
                            if (folderModDt==null) {
                                folderId=result.get(i).getId();
                                folderModDt=result.get(i).getModifiedDate();
                            }
                            else {
                                if (result.get(i).getModifiedDate().getValue()>folderModDt.getValue()){
                                    folderId=result.get(i).getId();
                                    folderModDt=result.get(i).getModifiedDate();
                                }
                            }
                        }
                        // No folder was found, so one is created. With no parent set, Drive places
                        // it at the root.
                        if (folderId == null) {
                            File body = new File();
                            body.setTitle(mainActivity.getString(R.string.app_name));
                            body.setMimeType("application/vnd.google-apps.folder");
                            File folder = service.files().insert(body).execute();
                            folderId = folder.getId();
                        }
                    } catch (UserRecoverableAuthIOException e) {
                        // On a recoverable auth error, the consent screen is opened under code 2
                        // and the run ends as "skip". Case 2 of onActivityResult then reruns the
                        // whole export.
                        e.printStackTrace();
                        frag.startActivityForResult(e.getIntent(), 2);
                        return "skip";
                    } catch (Exception e) {
                        // Any other error while finding the folder ends the backup before any file
                        // is written.
                        e.printStackTrace();
                        publishProgress(new String[]{mainActivity.getString(R.string.exp_err_msg), " ", "failed"});
                        ((MileageBuddyApplication) (mainActivity.getApplication())).sendEvent("Exp Err: Initial Setup", getDescription(e));
                        return "fail";
                    }
                }
                /** Creating Vehicle Data CSV file */
                Cursor c = dbInter.dBExtract("Veh_Table");
                // The name is the same on each run, so FileWriter overwrites the previous local
                // Vehicles.csv.
                expFile2 = new java.io.File(expDir, "Vehicles.csv");
                BufferedWriter bw = new BufferedWriter(new FileWriter(expFile2));
                // moveToFirst is false for an empty table. Otherwise the header row is the
                // cursor's column names joined by commas, with none after the last.
                if (c.moveToFirst()) {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        if (i == c.getColumnCount() - 1)
                            bw.write(c.getColumnName(i));
                        else
                            bw.write(c.getColumnName(i) + ",");
                    }
                    bw.newLine();
                    // One pass per row. The cursor moves on only between rows, so it ends on the
                    // last row and the file ends without a trailing newline.
                    for (int i = 0; i < c.getCount(); i++) {
                        // Ten fixed positions, 0 to 9, are written as they come, a text holding
                        // a comma in quotes. A null text column becomes the word "null" through
                        // string concatenation.
                        bw.write(c.getInt(0) + ",");
                        bw.write(csvValue(c.getString(1)) + ",");
                        bw.write(csvValue(c.getString(2)) + ",");
                        bw.write(csvValue(c.getString(3)) + ",");
                        bw.write(csvValue(c.getString(4)) + ",");
                        bw.write(csvValue(c.getString(5)) + ",");
                        bw.write(csvValue(c.getString(6)) + ",");
                        bw.write(csvValue(c.getString(7)) + ",");
                        bw.write(csvValue(c.getString(8)) + ",");
                        bw.write(csvValue(c.getString(9)));
                        if (i < c.getCount() - 1) {
                            bw.newLine();
                            c.moveToNext();
                        }
                    }
                } else {
                    // An empty vehicle table stops the backup with "fail" in both modes. The
                    // failure notification appears only for Drive, while the analytics event is
                    // sent in both.
                    if (type[0].equals("GD"))
                        publishProgress(new String[]{mainActivity.getString(R.string.exp_err_msg), " ", "failed"});
                    ((MileageBuddyApplication) (mainActivity.getApplication())).sendEvent("Exp Err: No Vehicles", "No Vehicles");
                    c.close();
                    bw.close();
                    return "fail";
                }
                // Both are closed before the upload, so the file content is complete when Drive
                // reads it.
                c.close();
                bw.close();
                if (type[0].equals("GD")) {
                    try {
                        // The upload body is read from the local file. The metadata below puts it
                        // in the app folder as plain text.
                        FileContent fc2 = new FileContent("text/plain", expFile2);
                        File body2 = new File();
                        body2.setTitle(expFile2.getName());
                        body2.setParents(Arrays.asList(new ParentReference().setId(folderId)));
                        body2.setMimeType("text/plain");
                        List<File> fileIdVehicles = new ArrayList<File>();
                        File vehiclesFile;
                        Exception uploadErr = null;
                        // Searches by title and owner only, so a match can sit in any folder and
                        // may be trashed. Only the first match is used.
                        FileList fl2 = service.files().list().setQ("title = '" + expFile2.getName() + "' and '" + crd.getSelectedAccount().name + "' in owners").execute();
                        fileIdVehicles.addAll(fl2.getItems());
                        // An empty result means this account owns no earlier upload with that
                        // title, so a plain insert is done.
                        if (fileIdVehicles.size() > 0) {
                            vehiclesFile = fileIdVehicles.get(0);
                            // A trashed match is left as it is, and a new file is inserted beside
                            // it.
                            if (vehiclesFile.getLabels().getTrashed()) {
                                vehiclesFile = service.files().insert(body2, fc2).execute();
                            }
                            else {
                                // Replacing a live file takes three steps: copy it to a .temp
                                // file, delete the original, then insert the new upload. The copy
                                // is made before the delete so that a failed upload can be undone.
                                // The temp copy is removed whether or not the upload worked.
                                File temp_file = new File();
                                temp_file.setTitle(expFile2.getName() + ".temp");
                                File temp_file1 = service.files().copy(vehiclesFile.getId(), temp_file).execute();
                                service.files().delete(vehiclesFile.getId()).execute();
                                try {
                                    vehiclesFile=service.files().insert(body2, fc2).execute();
                                } catch (Exception e) {
                                    // This reuses the metadata object returned by the listing, so
                                    // the copy gets the original title. The restored copy has a
                                    // new file id, and that new id is what gets saved to
                                    // preferences below, before the failure is reported.
                                    uploadErr = e;
                                    vehiclesFile=service.files().copy(temp_file1.getId(),vehiclesFile).execute();
                                }
                                // Runs on both paths. If this delete throws, the catch below
                                // reports the whole vehicles stage as failed.
                                service.files().delete(temp_file1.getId()).execute();
                            }
                        }
                        else vehiclesFile = service.files().insert(body2, fc2).execute();
                        // The id is saved before any rethrow, so preferences point at whichever
                        // file now holds the data, new or restored.
                        SPEditor.putString(mainActivity.getString(R.string.SPCVehFileID), vehiclesFile.getId());
                        SPEditor.apply();
                        // A failed upload is rethrown only now, after the old content has been put
                        // back and its id saved.
                        if (uploadErr != null)
                            throw uploadErr;
                        // The local copy is removed after a Drive upload. For "CSV" the file stays
                        // in Downloads.
                        expFile2.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On error the local copy is deleted too, so a failed Drive run leaves no
                        // vehicle file in Downloads.
                        expFile2.delete();
                        publishProgress(new String[]{mainActivity.getString(R.string.exp_err_msg), " ", "failed"});
                        ((MileageBuddyApplication) (mainActivity.getApplication())).sendEvent("Exp Err: Vehicles", getDescription(e));
                        return "fail";
                    }
                }
                /** Creating Trip Log CSV file */
                c = dbInter.dBExtract("Log_Table");
                // An empty trip log writes no file. In Drive mode the saved log id is set to the
                // no_id marker, which restore treats as "no log" when its title search finds
                // nothing.
                if (c.moveToFirst()) {
                    // The file is created only when the table has rows, so an empty log writes no
                    // Trip_Log.csv on this run.
                    expFile1 = new java.io.File(expDir, "Trip_Log.csv");
                    BufferedWriter bw1 = new BufferedWriter(new FileWriter(expFile1));
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        if (i == c.getColumnCount() - 1)
                            bw1.write(c.getColumnName(i));
                        else
                            bw1.write(c.getColumnName(i) + ",");
                    }
                    bw1.newLine();
                    // Writes fourteen columns by position with typed getters. Text columns here
                    // are written as they come, without csvValue quoting.
                    for (int i = 0; i < c.getCount(); i++) {
                        bw1.write(c.getInt(0) + ",");
                        bw1.write(c.getString(1) + ",");
                        bw1.write(c.getLong(2) + ",");
                        // Floats print in Java's format, so 12.5 is written as 12.5 and a whole 12
                        // as 12.0.
                        bw1.write(c.getFloat(3) + ",");
                        bw1.write(c.getString(4) + ",");
                        bw1.write(c.getLong(5) + ",");
                        bw1.write(c.getFloat(6) + ",");
                        bw1.write(c.getString(7) + ",");
                        bw1.write(c.getString(8) + ",");
                        bw1.write(c.getFloat(9) + ",");
                        bw1.write(c.getFloat(10) + ",");
                        bw1.write(c.getFloat(11) + ",");
                        bw1.write(c.getFloat(12) + ",");
                        bw1.write(c.getString(13));
                        if (i < c.getCount() - 1) {
                            bw1.newLine();
                            c.moveToNext();
                        }
                    }
                    c.close();
                    bw1.close();
                    // The Drive upload follows the same replace-through-a-temp-copy steps as
                    // vehicles.
                    if (type[0].equals("GD")) {
                        try {
                            // This progress notification replaces the vehicles one, since both use
                            // the same id.
                            publishProgress(new String[]{mainActivity.getString(R.string.exp_noti_title), mainActivity.getString(R.string.uploading_log), "uploading"});
                            FileContent fc = new FileContent("text/plain", expFile1);
                            File body = new File();
                            body.setTitle(expFile1.getName());
                            body.setParents(Arrays.asList(new ParentReference().setId(folderId)));
                            body.setMimeType("text/plain");
                            List<File> fileIdFuelLog = new ArrayList<File>();
                            File fuelLogFile;
                            Exception uploadErr = null;
                            FileList fl = service.files().list().setQ("title = '" + expFile1.getName() + "' and '" + crd.getSelectedAccount().name + "' in owners").execute();
                            fileIdFuelLog.addAll(fl.getItems());
                            if (fileIdFuelLog.size() > 0) {
                                fuelLogFile = fileIdFuelLog.get(0);
                                if (fuelLogFile.getLabels().getTrashed()) {
                                    fuelLogFile = service.files().insert(body, fc).execute();
                                } else {
                                    File temp_file = new File();
                                    temp_file.setTitle(expFile1.getName() + ".temp");
                                    File temp_file1 = service.files().copy(fuelLogFile.getId(), temp_file).execute();
                                    service.files().delete(fuelLogFile.getId()).execute();
                                    try {
                                        fuelLogFile = service.files().insert(body, fc).execute();
                                    } catch (Exception e) {
                                        uploadErr = e;
                                        fuelLogFile = service.files().copy(temp_file1.getId(), fuelLogFile).execute();
                                    }
                                    service.files().delete(temp_file1.getId()).execute();
                                }
                            } else fuelLogFile = service.files().insert(body, fc).execute();
                            // Saved under the log key, even after a failed upload whose old
                            // content was put back.
                            SPEditor.putString(mainActivity.getString(R.string.SPCLogFileID), fuelLogFile.getId());
                            SPEditor.apply();
                            if (uploadErr != null)
                                throw uploadErr;
                            expFile1.delete();
                        } catch (UserRecoverableAuthIOException e) {
                            // A recoverable auth error here also opens consent under code 2, and
                            // the rerun starts again from the vehicles upload.
                            e.printStackTrace();
                            expFile1.delete();
                            frag.startActivityForResult(e.getIntent(), 2);
                            return "skip";
                        } catch (Exception e) {
                            e.printStackTrace();
                            expFile1.delete();
                            publishProgress(new String[]{mainActivity.getString(R.string.exp_err_msg), " ", "failed"});
                            ((MileageBuddyApplication) (mainActivity.getApplication())).sendEvent("Exp Err: Fuel_Log", getDescription(e));
                            return "fail";
                        }
                    }
                } else {
                    if (type[0].equals("GD")) {
                        // With the marker saved, restore can tell a backup that had no trip log
                        // apart from a missing id.
                        SPEditor.putString(mainActivity.getString(R.string.SPCLogFileID), mainActivity.getString(R.string.no_id));
                        SPEditor.apply();
                    }
                }
                /** Creating Trip Types CSV file */
                c = dbInter.dBExtract("Exp_Type_Table");
                // Trip types follow the log's pattern: no file when the table is empty, and the
                // no_id marker saved for Drive.
                if (c.moveToFirst()) {
                    expFile3 = new java.io.File(expDir, "Trip_Types.csv");
                    BufferedWriter bw1 = new BufferedWriter(new FileWriter(expFile3));
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        if (i == c.getColumnCount() - 1)
                            bw1.write(c.getColumnName(i));
                        else
                            bw1.write(c.getColumnName(i) + ",");
                    }
                    bw1.newLine();
                    // Writes three columns: an int, an unquoted text value and a float. The float
                    // is joined with an empty string to make it text, so 0.5 is written as 0.5.
                    for (int i = 0; i < c.getCount(); i++) {
                        bw1.write(c.getInt(0) + ",");
                        bw1.write(c.getString(1) + ",");
                        bw1.write(c.getFloat(2) + "");
                        if (i < c.getCount() - 1) {
                            bw1.newLine();
                            c.moveToNext();
                        }
                    }
                    c.close();
                    bw1.close();
                    if (type[0].equals("GD")) {
                        try {
                            publishProgress(new String[]{mainActivity.getString(R.string.exp_noti_title), mainActivity.getString(R.string.uploading_trip_type), "uploading"});
                            FileContent fc3 = new FileContent("text/plain", expFile3);
                            File body3 = new File();
                            body3.setTitle(expFile3.getName());
                            body3.setParents(Arrays.asList(new ParentReference().setId(folderId)));
                            body3.setMimeType("text/plain");
                            List<File> fileIdServices = new ArrayList<File>();
                            File servicesFile;
                            Exception uploadErr = null;
                            FileList fl3 = service.files().list().setQ("title = '" + expFile3.getName() + "' and '" + crd.getSelectedAccount().name + "' in owners").execute();
                            fileIdServices.addAll(fl3.getItems());
                            if (fileIdServices.size() > 0) {
                                servicesFile = fileIdServices.get(0);
                                if (servicesFile.getLabels().getTrashed()) {
                                    servicesFile = service.files().insert(body3, fc3).execute();
                                } else {
                                    File temp_file = new File();
                                    temp_file.setTitle(expFile3.getName() + ".temp");
                                    File temp_file1 = service.files().copy(servicesFile.getId(), temp_file).execute();
                                    service.files().delete(servicesFile.getId()).execute();
                                    try {
                                        servicesFile = service.files().insert(body3, fc3).execute();
                                    } catch (Exception e) {
                                        uploadErr = e;
                                        servicesFile = service.files().copy(temp_file1.getId(), servicesFile).execute();
                                    }
                                    service.files().delete(temp_file1.getId()).execute();
                                }
                            } else servicesFile = service.files().insert(body3, fc3).execute();
                            SPEditor.putString(mainActivity.getString(R.string.SPCTypeFileID), servicesFile.getId());
                            SPEditor.apply();
                            if (uploadErr != null)
                                throw uploadErr;
                            expFile3.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                            expFile3.delete();
                            publishProgress(new String[]{mainActivity.getString(R.string.exp_err_msg), " ", "failed"});
                            ((MileageBuddyApplication) (mainActivity.getApplication())).sendEvent("Exp Err: Services", getDescription(e));
                            return "fail";
                        }
                    }
                } else {
                    if (type[0].equals("GD")) {
                        SPEditor.putString(mainActivity.getString(R.string.SPCTypeFileID), mainActivity.getString(R.string.no_id));
                        SPEditor.apply();
                    }
                }
            } catch (Exception e) {
                // Catches errors outside the Drive blocks, mainly from the cursors and file
                // writing, in either mode.
                e.printStackTrace();
                if (type[0].equals("GD"))
                    publishProgress(new String[]{mainActivity.getString(R.string.exp_err_msg), " ", "failed"});
                ((MileageBuddyApplication) (mainActivity.getApplication())).sendEvent("Exp Err: Create csv", getDescription(e));
                return "fail";
            }
            // Reached only when every stage either had no rows to upload or uploaded successfully,
            // and the vehicles stage always needs rows.
            if (type[0].equals("GD"))
                publishProgress(new String[]{mainActivity.getString(R.string.backup_success), mainActivity.getString(R.string.exp_success_noti_msg), "success"});
            // Returns "CSV" or "GD" so onPostExecute can pick the matching success dialog.
            return type[0];
        }

        /**
         * Values arrive as title, text and kind. A toast shows only the title. Every other kind
         * builds a fresh notification under the shared id, with the icon chosen by kind: success,
         * failed, or the backup icon for "uploading" and anything else.
         */
        protected void onProgressUpdate(String... uploadName) {
            if (uploadName[2].equals("toast"))
                Toast.makeText(mainActivity, uploadName[0], Toast.LENGTH_LONG).show();
            else {
                NotificationCompat.Builder nb = new NotificationCompat.Builder(mainActivity);
                Intent intent = new Intent(mainActivity, MainActivity.class);
                // Tapping opens MainActivity. ONE_SHOT lets the PendingIntent be used once, and
                // UPDATE_CURRENT refreshes any existing one with the same request code.
                PendingIntent pIntent = PendingIntent.getActivity(mainActivity, backupRestoreNotiId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                nb.setContentIntent(pIntent);
                // Auto-cancel removes the notification when it is tapped.
                nb.setAutoCancel(true);
                nb.setContentTitle(uploadName[0]);
                Bitmap bm = BitmapFactory.decodeResource(mainActivity.getResources(),
                        R.mipmap.ic_launcher);
                nb.setLargeIcon(bm);
                nb.setContentText(uploadName[1]);
                if (uploadName[2].equals("success"))
                    nb.setSmallIcon(R.drawable.ic_backup_success_noti);
                else if (uploadName[2].equals("failed"))
                    nb.setSmallIcon(R.drawable.ic_backup_fail_noti);
                else nb.setSmallIcon(R.drawable.ic_backup_noti);
                NotificationManager mNotificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Notifying with an id that is already shown replaces that notification in place.
                mNotificationManager.notify(backupRestoreNoti, nb.build());
            }
        }

        /**
         * Runs on the UI thread with doInBackground's result. "CSV" and "GD" show their success
         * dialogs, and "skip" removes the progress notification because the consent screen now has
         * the user. "fail" or any other value shows an error toast. Exceptions while showing, as
         * when the activity is gone, are swallowed.
         */
        protected void onPostExecute(String type) {
            if (type.equals("CSV")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                // The message ends with the Downloads path from expDir, which doInBackground set.
                builder.setMessage(mainActivity.getString(R.string.exp_success_msg) + expDir);
                builder.setPositiveButton(mainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                try {
                    builder.show();
                } catch (Exception e) {
                }
            } else if (type.equals("GD")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setMessage(mainActivity.getString(R.string.exp_success_msg2));
                builder.setPositiveButton(mainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                try {
                    builder.show();
                } catch (Exception e) {
                }
            } else if (type.equals("skip")) {
                NotificationManager nm = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(backupRestoreNoti);
            } else {
                try {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.exp_err_msg), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Backup choice dialog. Phone runs the CSV export at once. Drive first checks Play services
     * and the network, then makes the credential and opens the account chooser, whose result
     * continues in case 1 of onActivityResult.
     */
    public static class ExDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle b) {
            // The backup screen is the target fragment, which the fragment manager keeps when it
            // makes this dialog again after a rotation.
            final BackupRestore frag = (BackupRestore) getTargetFragment();
            // The host activity gives the context for the layout, strings and toasts.
            final Activity mainActivity = getActivity();
            View v = LayoutInflater.from(mainActivity).inflate(R.layout.export_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(mainActivity.getString(R.string.export_opt));
            builder.setView(v);
            // The two buttons are tied together by listeners: checking either one clears the
            // other, so after a user tap at most one stays checked.
            final RadioButton rb_phone = (RadioButton) v.findViewById(R.id.radioPhone);
            final RadioButton rb_gd = (RadioButton) v.findViewById(R.id.radioGD);
            rb_phone.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        rb_gd.setChecked(false);
                    }
                }
            });
            rb_gd.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        rb_phone.setChecked(false);
                    }
                }
            });
            builder.setPositiveButton(mainActivity.getString(R.string.backup), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only a checked Phone button chooses the local export. If neither button is
                    // checked, the Drive branch runs.
                    if (rb_phone.isChecked()) {
                        try {
                            // The task is created through the target fragment because
                            // ExportDBtoCSV is an inner class.
                            frag.new ExportDBtoCSV().execute("CSV");
                        } catch (Exception e) {
                            Toast.makeText(mainActivity, mainActivity.getString(R.string.exp_err_msg), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Play services are checked before the network, and each failure gets its
                        // own toast.
                        if (frag.checkPlayServices()) {
                            if (frag.isOnline()) {
                                try {
                                    // A new credential with the full Drive scope replaces any
                                    // earlier one, so only the account picked next is used.
                                    frag.crd = GoogleAccountCredential.usingOAuth2(mainActivity, "https://www.googleapis.com/auth/drive");
                                    frag.startActivityForResult(
                                            frag.crd.newChooseAccountIntent(), 1);
                                } catch (Exception e) {
                                    Toast.makeText(mainActivity, mainActivity.getString(R.string.google_ac_err), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(mainActivity, mainActivity.getString(R.string.internet_err_msg), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Shown whether or not checkPlayServices also put up the library's
                            // resolution dialog.
                            Toast.makeText(mainActivity, mainActivity.getString(R.string.gs_err_msg2), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            return builder.create();
        }
    }

    /**
     * Restore choice dialog. Phone shows the Downloads path and, on OK, imports the CSV files
     * there through the database helper. Drive runs the same checks as backup and opens the
     * chooser under code 3.
     */
    public static class ImDialogFragment extends DialogFragment {
        /**
         * Set when the fragment object is constructed, and shown in the confirmation message.
         */
        java.io.File impDir = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "");

        @Override
        public Dialog onCreateDialog(Bundle b) {
            // This is the target that the restore labels set in onCreateView.
            final BackupRestore frag = (BackupRestore) getTargetFragment();
            final Activity mainActivity = getActivity();
            View v = LayoutInflater.from(mainActivity).inflate(R.layout.import_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setTitle(mainActivity.getString(R.string.import_opt));
            builder.setView(v);
            final RadioButton rb_phone = (RadioButton) v.findViewById(R.id.radioPhone);
            final RadioButton rb_gd = (RadioButton) v.findViewById(R.id.radioGD);
            rb_phone.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        rb_gd.setChecked(false);
                    }
                }
            });
            rb_gd.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        rb_phone.setChecked(false);
                    }
                }
            });
            builder.setPositiveButton(mainActivity.getString(R.string.restore), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // As in the backup dialog, the local branch needs the Phone button checked;
                    // otherwise Drive is used.
                    if (rb_phone.isChecked()) {
                        AlertDialog.Builder pathDialog = new AlertDialog.Builder(mainActivity);
                        // The Downloads path is appended to the message so the user sees where the
                        // files must be.
                        pathDialog.setMessage(mainActivity.getString(R.string.csv_imp_msg) + impDir.getPath());
                        pathDialog.setPositiveButton(mainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
                                // The import runs on the UI thread inside this click handler. Its
                                // result is "done", "fnf" or anything else, each mapped to its own
                                // toast.
                                String res = dbInter.dbImport(impDir);
                                if (res.equals("done"))
                                    Toast.makeText(mainActivity, mainActivity.getString(R.string.csv_success_msg), Toast.LENGTH_LONG).show();
                                else if (res.equals("fnf"))
                                    Toast.makeText(mainActivity, mainActivity.getString(R.string.imp_err_msg2), Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(mainActivity, mainActivity.getString(R.string.imp_err_msg), Toast.LENGTH_LONG).show();
                            }
                        });
                        pathDialog.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        pathDialog.show();
                    } else {
                        if (frag.checkPlayServices()) {
                            if (frag.isOnline()) {
                                // Same credential setup as backup, but the chooser result arrives
                                // as code 3 and leads to ImportGDtoDB.
                                frag.crd = GoogleAccountCredential.usingOAuth2(mainActivity, "https://www.googleapis.com/auth/drive");
                                frag.startActivityForResult(
                                        frag.crd.newChooseAccountIntent(), 3);
                            } else {
                                Toast.makeText(mainActivity, mainActivity.getString(R.string.internet_err_msg), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(mainActivity, mainActivity.getString(R.string.gs_err_msg2), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            builder.setNegativeButton(mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            return builder.create();
        }
    }

    /**
     * Restores from Drive in three stages: vehicles, then trip types, then trip log. Each stage
     * needs "pass" from importFromGD before the next starts. Each stage finds its file by title
     * and falls back to the id saved at backup. It returns a status string, "done" on success,
     * which onPostExecute turns into a dialog or toast.
     */
    public class ImportGDtoDB extends AsyncTask<String, String, String> {
        /**
         * Database helper built in the constructor, so it is created on the thread that makes the
         * task.
         */
        DatabaseInterface dbInter;

        public ImportGDtoDB() {
            dbInter = new DatabaseInterface(mainActivity);
        }

        protected String doInBackground(String... arg) {
            // Same preferences file the export writes the file ids to.
            SharedPreferences SPObj = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPGD), Activity.MODE_PRIVATE);
            // The chosen id and its modified date for each of the three files.
            String vehicleFileId=null, typeFileId=null, logFileId=null;
            DateTime fileModDt=null, fileModDt2=null, fileModDt3=null;
            List<File> result = new ArrayList<File>();
            Drive.Files.List request;
            File GDTable;
            HttpResponse resp;
            InputStream inp;
            String result1;
            try {
                // The third value "toast" gives a toast; other kinds go to the notification.
                publishProgress(new String[]{mainActivity.getString(R.string.imp_data_msg), " ", "toast"});
                /** Getting Vehicle Data in CSV file format */
                publishProgress(new String[]{mainActivity.getString(R.string.imp_noti_title), mainActivity.getString(R.string.restoring_vehicle), "downloading"});
                // Three title spellings are accepted: with a lowercase .csv extension, with an
                // uppercase one, or bare. The trashed and owner filters hold for all three.
                request = service.files().list().setQ("(title = 'Vehicles.csv' or title = 'Vehicles.CSV' or title = 'Vehicles') and trashed=false and '" + crd.getSelectedAccount().name + "' in owners");
                // Reads every result page. A null or empty next-page token ends the loop.
                do {
                    FileList files = request.execute();
                    result.addAll(files.getItems());
                    request.setPageToken(files.getNextPageToken());
                } while (request.getPageToken() != null && request.getPageToken().length() > 0);
                // The newest match wins. Copies modified at 100 and 250 give the second one's id,
                // and on a tie the first one found stays.
                for (int i=0; i<result.size(); i++) {
                    if (fileModDt==null) {
                        vehicleFileId=result.get(i).getId();
                        fileModDt=result.get(i).getModifiedDate();
                    }
                    else {
                        if (result.get(i).getModifiedDate().getValue()>fileModDt.getValue()){
                            vehicleFileId=result.get(i).getId();
                            fileModDt=result.get(i).getModifiedDate();
                        }
                    }
                }
                // With no title match, the id saved by the last backup is used, or the no_id
                // marker when none was saved. The id is requested either way, and a 404 from Drive
                // becomes "vehicle nf" in the catch below.
                if (vehicleFileId==null) {
                    vehicleFileId = SPObj.getString(mainActivity.getString(R.string.SPCVehFileID), mainActivity.getString(R.string.no_id));
                }
                GDTable = service.files().get(vehicleFileId).execute();
                // Without a download URL the file's bytes cannot be fetched, so the restore stops
                // as "vehicle nf".
                if (GDTable.getDownloadUrl() == null || GDTable.getDownloadUrl().length() <= 0) {
                    publishProgress(new String[]{mainActivity.getString(R.string.vehicle_nf), " ", "failed"});
                    return "vehicle nf";
                }
                // The download goes through the service's request factory, so the same credential
                // signs it.
                resp =
                        service.getRequestFactory().buildGetRequest(new GenericUrl(GDTable.getDownloadUrl()))
                                .execute();
                // getContent gives the response body as a stream.
                inp = resp.getContent();
                // The stream is handed to the database helper with the target table name. Only the
                // string "pass" lets the restore continue.
                result1 = dbInter.importFromGD(inp, "Veh_Table");
            } catch (UserRecoverableAuthIOException e) {
                // Opens the consent screen under code 4. If consent is granted, case 4 reruns the
                // whole import.
                frag.startActivityForResult(e.getIntent(), 4);
                return "skip";
            }
            catch (SecurityException e) {
                // Reported with its own security message and status.
                e.printStackTrace();
                publishProgress(new String[]{mainActivity.getString(R.string.security_err), " ", "failed"});
                return "security fail";
            }
            catch (GoogleJsonResponseException e) {
                // A 404 for the chosen id gives the not-found status; any other HTTP error gives
                // the generic failure.
                if (e.getStatusCode()==404) {
                    publishProgress(new String[]{mainActivity.getString(R.string.vehicle_nf), " ", "failed"});
                    return "vehicle nf";
                }
                else {
                    publishProgress(new String[]{mainActivity.getString(R.string.imp_err_msg), " ", "failed"});
                    return "fail";
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                publishProgress(new String[]{mainActivity.getString(R.string.imp_err_msg), " ", "failed"});
                return "fail";
            }
            // Reached only after the try block assigned result1. Any result other than "pass"
            // stops the restore before trip types.
            if (!result1.equals("pass")) {
                publishProgress(new String[]{mainActivity.getString(R.string.vehicle_fail), " ", "failed"});
                return "vehicle fail";
            }
            /** Getting Trip Types Data in CSV file format */
            publishProgress(new String[]{mainActivity.getString(R.string.imp_noti_title), mainActivity.getString(R.string.restoring_trip_types), "downloading"});
            // Trip types use their own list and date, so the vehicles' newest match does not carry
            // over.
            List<File> result2 = new ArrayList<File>();
            String result21;
            try {
                request = service.files().list().setQ("(title = 'Trip_Types.csv' or title = 'Trip_Types.CSV' or title = 'Trip_Types') and trashed=false and '" + crd.getSelectedAccount().name + "' in owners");
                do {
                    FileList files = request.execute();
                    result2.addAll(files.getItems());
                    request.setPageToken(files.getNextPageToken());
                } while (request.getPageToken() != null && request.getPageToken().length() > 0);
                for (int i=0; i<result2.size(); i++) {
                    if (fileModDt2==null) {
                        typeFileId=result2.get(i).getId();
                        fileModDt2=result2.get(i).getModifiedDate();
                    }
                    else {
                        if (result2.get(i).getModifiedDate().getValue()>fileModDt2.getValue()){
                            typeFileId=result2.get(i).getId();
                            fileModDt2=result2.get(i).getModifiedDate();
                        }
                    }
                }
                // Fallback to the saved trip types id, or the marker when none was saved.
                if (typeFileId==null) {
                    typeFileId = SPObj.getString(mainActivity.getString(R.string.SPCTypeFileID), mainActivity.getString(R.string.no_id));
                }
                // The marker means the last backup had no trip types, so the stage counts as
                // passed without a download.
                if (!typeFileId.equals(mainActivity.getString(R.string.no_id))) {
                    GDTable = service.files().get(typeFileId).execute();
                    if (GDTable.getDownloadUrl() == null || GDTable.getDownloadUrl().length() <= 0) {
                        publishProgress(new String[]{mainActivity.getString(R.string.trip_types_nf), " ", "failed"});
                        return "trip types nf";
                    }
                    resp =
                            service.getRequestFactory().buildGetRequest(new GenericUrl(GDTable.getDownloadUrl()))
                                    .execute();
                    inp = resp.getContent();
                    result21 = dbInter.importFromGD(inp, "Exp_Type_Table");
                } else {
                    result21 = "pass";
                }
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                if (e.getStatusCode()==404) {
                    publishProgress(new String[]{mainActivity.getString(R.string.trip_types_nf), " ", "failed"});
                    return "trip types nf";
                }
                else {
                    publishProgress(new String[]{mainActivity.getString(R.string.imp_err_msg), " ", "failed"});
                    return "fail";
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                publishProgress(new String[]{mainActivity.getString(R.string.imp_err_msg), " ", "failed"});
                return "fail";
            }
            // A trip types import that did not return "pass" stops the restore before the log.
            if (!result21.equals("pass")) {
                publishProgress(new String[]{mainActivity.getString(R.string.trip_types_fail), " ", "failed"});
                return "trip_types fail";
            }
            /** Getting Trip Log Data in CSV file format */
            publishProgress(new String[]{mainActivity.getString(R.string.imp_noti_title), mainActivity.getString(R.string.restoring_log), "downloading"});
            List<File> result3 = new ArrayList<File>();
            try {
                // A separate request object with the same three-spelling title filter as the
                // earlier stages.
                Drive.Files.List request1 = service.files().list().setQ("(title = 'Trip_Log.csv' or title = 'Trip_Log.CSV' or title = 'Trip_Log') and trashed=false and '" + crd.getSelectedAccount().name + "' in owners");
                do {
                    FileList files = request1.execute();
                    result3.addAll(files.getItems());
                    request1.setPageToken(files.getNextPageToken());
                } while (request1.getPageToken() != null && request1.getPageToken().length() > 0);
                for (int i=0; i<result3.size(); i++) {
                    if (fileModDt3==null) {
                        logFileId=result3.get(i).getId();
                        fileModDt3=result3.get(i).getModifiedDate();
                    }
                    else {
                        if (result3.get(i).getModifiedDate().getValue()>fileModDt3.getValue()){
                            logFileId=result3.get(i).getId();
                            fileModDt3=result3.get(i).getModifiedDate();
                        }
                    }
                }
                // Fallback to the saved log id, or the marker when none was saved.
                if (logFileId==null) {
                    logFileId = SPObj.getString(mainActivity.getString(R.string.SPCLogFileID), mainActivity.getString(R.string.no_id));
                }
                // A marker id means the backup had no trip log, so the restore ends as a success
                // without downloading.
                if (!logFileId.equals(mainActivity.getString(R.string.no_id))) {
                    GDTable = service.files().get(logFileId).execute();
                    // Here the URL test is written the other way round: the download runs when a
                    // URL exists, and otherwise the log counts as not found.
                    if (GDTable.getDownloadUrl() != null && GDTable.getDownloadUrl().length() > 0) {
                        resp =
                                service.getRequestFactory().buildGetRequest(new GenericUrl(GDTable.getDownloadUrl()))
                                        .execute();
                        inp = resp.getContent();
                        // Log rows go to Log_Table, and this stage alone decides between "done"
                        // and a log status.
                        String result31 = dbInter.importFromGD(inp, "Log_Table");
                        if (result31.equals("pass")) {
                            publishProgress(new String[]{mainActivity.getString(R.string.restore_success), mainActivity.getString(R.string.imp_success_noti_msg), "success"});
                            return "done";
                        } else {
                            publishProgress(new String[]{mainActivity.getString(R.string.trip_log_fail), " ", "failed"});
                            return "trip_log fail";
                        }
                    } else {
                        publishProgress(new String[]{mainActivity.getString(R.string.trip_log_nf), " ", "failed"});
                        return "trip_log nf";
                    }
                }
                // Reached only when the log id is the no_id marker.
                publishProgress(new String[]{mainActivity.getString(R.string.restore_success), mainActivity.getString(R.string.imp_success_noti_msg), "success"});
                return "done";
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                // A 404 means the chosen log id was not found on Drive.
                if (e.getStatusCode()==404) {
                    publishProgress(new String[]{mainActivity.getString(R.string.trip_log_nf), " ", "failed"});
                    return "trip_log nf";
                }
                else {
                    publishProgress(new String[]{mainActivity.getString(R.string.imp_err_msg), " ", "failed"});
                    return "fail";
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                publishProgress(new String[]{mainActivity.getString(R.string.imp_err_msg), " ", "failed"});
                return "fail";
            }
        }

        /**
         * Same display rules as the export's progress handler, with the restore icon for
         * "downloading" and any other kind.
         */
        protected void onProgressUpdate(String... uploadName) {
            if (uploadName[2].equals("toast"))
                Toast.makeText(mainActivity, uploadName[0], Toast.LENGTH_LONG).show();
            else {
                NotificationCompat.Builder nb = new NotificationCompat.Builder(mainActivity);
                Intent intent = new Intent(mainActivity, MainActivity.class);
                // Uses the same request code and notification id as backup, so a restore
                // notification replaces a backup one.
                PendingIntent pIntent = PendingIntent.getActivity(mainActivity, backupRestoreNotiId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                nb.setContentIntent(pIntent);
                nb.setAutoCancel(true);
                nb.setContentTitle(uploadName[0]);
                Bitmap bm = BitmapFactory.decodeResource(mainActivity.getResources(),
                        R.mipmap.ic_launcher);
                nb.setLargeIcon(bm);
                nb.setContentText(uploadName[1]);
                if (uploadName[2].equals("success"))
                    nb.setSmallIcon(R.drawable.ic_backup_success_noti);
                else if (uploadName[2].equals("failed"))
                    nb.setSmallIcon(R.drawable.ic_backup_fail_noti);
                else nb.setSmallIcon(R.drawable.ic_restore_noti);
                NotificationManager mNotificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(backupRestoreNoti, nb.build());
            }
        }

        /**
         * Maps "done" to a dialog and each named status to a toast with the matching message. Any
         * status not listed, "fail" and "skip" among them, shows the generic import error toast.
         * Each show is wrapped so that an exception while showing is ignored.
         */
        protected void onPostExecute(String type) {
            if (type.equals("done")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setMessage(mainActivity.getString(R.string.imp_success_msg));
                builder.setPositiveButton(mainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                try {
                    builder.show();
                } catch (Exception e) {
                }
            } else if (type.equals("trip_log fail")) {
                try {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.trip_log_fail), Toast.LENGTH_LONG).show();
                }catch (Exception e){}
            }
                else if (type.equals("trip_log nf")) {
                    try {
                        Toast.makeText(mainActivity, mainActivity.getString(R.string.trip_log_nf), Toast.LENGTH_LONG).show();
                }catch (Exception e){}
            }
            else if (type.equals("vehicle nf")) {
                try {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.vehicle_nf), Toast.LENGTH_LONG).show();
                }catch (Exception e){}
            }
            else if (type.equals("vehicle fail")) {
                try {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.vehicle_fail), Toast.LENGTH_LONG).show();
                }catch (Exception e){}
            }
            else if (type.equals("trip types nf")) {
                try {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.trip_types_nf), Toast.LENGTH_LONG).show();
                }catch (Exception e){}
            }
             else if (type.equals("trip_types fail")) {
                try {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.trip_types_fail), Toast.LENGTH_LONG).show();
                }catch (Exception e){}
            }
            else if (type.equals("security fail")) {
                try {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.security_err), Toast.LENGTH_LONG).show();
                }catch (Exception e){}
            }
            else {
                try {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.imp_err_msg), Toast.LENGTH_LONG).show();
                }catch (Exception e){}
            }
        }
    }
}
