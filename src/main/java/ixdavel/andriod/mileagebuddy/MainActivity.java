/*
 * Hosts the app's main screen: a navigation drawer whose rows swap fragments into the main frame,
 * and an action bar whose single menu item is chosen from the static pos value. onCreate wires the
 * drawer and starts the in-app billing connection. It runs the rating and auto-start prompts and
 * the first-run setup from shared preferences, then picks the first fragment from the saved state
 * or the launching intent's extras and action. The running instance, the vehicle id list and the
 * matching thumbnail list are static, so other screens can read them. onResume and onDestroy hand
 * that shared state between instances, and billing results go first to the helper stored on the
 * application object.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.suredigit.inappfeedback.FeedbackDialog;
import com.suredigit.inappfeedback.FeedbackSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ixdavel.andriod.mileagebuddy.util.IabHelper;
import ixdavel.andriod.mileagebuddy.util.IabResult;
import ixdavel.andriod.mileagebuddy.util.Inventory;
import ixdavel.andriod.mileagebuddy.util.Purchase;

public class MainActivity extends AppCompatActivity {
    /**
     * The current instance, used as the Context by the static storeVehids and thumbnailBitmap.
     * onResume and onDestroy compare it with this to decide which instance owns the shared state.
     */
    private static Activity mainActivity;
    public DrawerLayout mDrawerLayout;
    /**
     * Links the drawer to the action bar's home button; it receives each drawer event and gets the
     * first chance at menu selections.
     */
    ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout mDrawer;
    private ListView mDrawerList;
    ActionBar ab;
    /**
     * Fragment swap chosen from the drawer, held until the drawer has fully closed and then posted
     * once from onDrawerClosed.
     */
    Runnable mPendingRunnable;
    public FeedbackDialog feedBack;

    /**
     * vehid and pic_bmp are parallel lists filled together by storeVehids, so entry i of pic_bmp
     * is the image for entry i of vehid; both are cleared by the owning instance in onDestroy.
     */
    public static ArrayList<String> vehid = new ArrayList<>();
    public static ArrayList<Bitmap> pic_bmp = new ArrayList<>();
    /**
     * Screen code read by onPrepareOptionsMenu and onOptionsItemSelected to pick the menu icon and
     * the action; it is static, so a second instance can change it, which is why onPause keeps a
     * copy.
     */
    public static int pos = 0;
    /**
     * pos of this activity's screen when it was last paused.
     */
    private int posAtPause;
    /**
     * Title text of the drawer row drawn as active; getView and resetAll compare each row's title
     * to it, and onSaveInstanceState stores it under "highlight".
     */
    String highlightAtStart;
    /**
     * Set when the activity was opened with a BundleGoTo extra, so the next back press takes the
     * default path even if the AddTrip screen is not visible.
     */
    public boolean stacked = false;
    /**
     * When 0, the Go Pro button shows an account error toast instead of the purchase dialog; a
     * successful store inventory query sets it to 1.
     */
    public int inAppQueryRes = 1;

    /**
     * Days a non-pro user keeps auto start after the first pop-up date before onCreate turns it
     * off.
     */
    private static int TRIAL_PERIOD_DAYS = 15;

    Button btn_go_pro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, and mainActivity must be set
        // before makeInAppConn and storeVehids, which go through it.
        setContentView(R.layout.main_activity);
        mainActivity = this;

        ((MileageBuddyApplication)mainActivity.getApplication()).proPrice = getString(R.string.purchase_btn);

        // The pro flag comes from preferences first, so the UI knows the purchase state before the
        // async billing query, which rewrites the same key, returns.
        SharedPreferences spAuto = mainActivity.getSharedPreferences(mainActivity.getString(R.string.SPAuto), Context.MODE_PRIVATE);
        ((MileageBuddyApplication)mainActivity.getApplication()).proPurchaseMade = spAuto.getBoolean(getString(R.string.SPCPro),false);

        // Only starts the billing setup; the purchase flag and price arrive later through the
        // listeners built in makeInAppConn.
        makeInAppConn();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer = (RelativeLayout) findViewById(R.id.layoutNavigationDrawer);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        btn_go_pro = (Button) findViewById(R.id.buttonGoPro);

        // The order of these titles fixes the positions handled in the click listener's switch: 0
        // home through 8 contact. Reordering one list without the other sends rows to the wrong
        // screen.
        ArrayList<String> mTitles = new ArrayList<>();
        mTitles.add(getString(R.string.home));
        mTitles.add(getString(R.string.log));
        mTitles.add(getString(R.string.reports));
        mTitles.add(getString(R.string.backup));
        mTitles.add(getString(R.string.email));
        mTitles.add(getString(R.string.vehicle));
        mTitles.add(getString(R.string.auto_start_settings));
        mTitles.add(getString(R.string.settings));
        mTitles.add(getString(R.string.contact));

        ab = getSupportActionBar();
        ab.setTitle(getString(R.string.start_trip));
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        highlightAtStart = getString(R.string.home);

        // The save and ok strings are used as the toggle's open and close accessibility
        // descriptions.
        mDrawerToggle = new ActionBarDrawerToggle(mainActivity, mDrawerLayout, R.string.save, R.string.ok) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // The fragment swap is posted only after the drawer has settled closed, so it does
                // not run during the closing animation. Clearing the field afterwards makes each
                // click swap once.
                if (mPendingRunnable != null) {
                    Handler mHandler = new Handler();
                    mHandler.post(mPendingRunnable);
                    mPendingRunnable = null;
                }
            }
        };
        // The toggle must be the drawer listener, or onDrawerClosed never fires and pending swaps
        // never run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // The adapter reads highlightAtStart when drawing rows, so the starting value set above
        // must exist before the list first draws.
        mDrawerList.setAdapter(new navigationDrawerAdapterClass(mainActivity, R.layout.drawer_list_item, mTitles));
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
                // Each navigating case follows the same order: queue the swap, set the title and
                // highlight at once, repaint the visible rows with resetAll, then close the
                // drawer, which triggers the queued swap.
                switch (position) {

                    case 0: {
                        mPendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // AddTrip is given a BundleGoTo of 0 on the activity intent before
                                // it is created, the same value the default start path uses.
                                getIntent().putExtra(getString(R.string.BundleGoTo), 0);
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                // The ADDTRIP tag is how onOptionsItemSelected and onBackPressed
                                // find this fragment again.
                                ft.replace(R.id.main_frame, new AddTrip(), "ADDTRIP");
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                                ft.commit();
                            }
                        };
                        ab.setTitle(getString(R.string.home));
                        highlightAtStart = getString(R.string.home);
                        resetAll();
                        mDrawerLayout.closeDrawer(mDrawer);
                        break;
                    }
                    case 1:
                        mPendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.main_frame, new FuelLog());
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                                ft.commit();
                            }
                        };
                        ab.setTitle(getString(R.string.log));
                        highlightAtStart = getString(R.string.log);
                        resetAll();
                        mDrawerLayout.closeDrawer(mDrawer);
                        break;

                    case 2:
                        mPendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.main_frame, new Reports());
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                                ft.commit();
                            }
                        };
                        ab.setTitle(getString(R.string.reports));
                        highlightAtStart = getString(R.string.reports);
                        resetAll();
                        mDrawerLayout.closeDrawer(mDrawer);
                        break;

                    case 3:
                        mPendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.main_frame, new BackupRestore());
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                                ft.commit();
                            }
                        };
                        ab.setTitle(getString(R.string.backup));
                        highlightAtStart = getString(R.string.backup);
                        resetAll();
                        mDrawerLayout.closeDrawer(mDrawer);
                        break;

                    case 4:
                        mPendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                // The EMAIL tag lets onOptionsItemSelected find this fragment and
                                // call sendEmail on it.
                                ft.replace(R.id.main_frame, new Email(), "EMAIL");
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                                ft.commit();
                            }
                        };
                        ab.setTitle(getString(R.string.email));
                        highlightAtStart = getString(R.string.email);
                        resetAll();
                        mDrawerLayout.closeDrawer(mDrawer);
                        break;

                    case 5:
                        mPendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.main_frame, new Vehicle());
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                                ft.commit();
                            }
                        };
                        ab.setTitle(getString(R.string.vehicle));
                        highlightAtStart = getString(R.string.vehicle);
                        resetAll();
                        mDrawerLayout.closeDrawer(mDrawer);
                        break;

                    case 6:
                        mPendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.main_frame, new AutoStartSettings());
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                                ft.commit();
                            }
                        };
                        ab.setTitle(getString(R.string.auto_start_settings));
                        highlightAtStart = getString(R.string.auto_start_settings);
                        resetAll();
                        mDrawerLayout.closeDrawer(mDrawer);
                        break;

                    case 7:
                        mPendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.main_frame, new Settings());
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                                ft.commit();
                            }
                        };
                        ab.setTitle(getString(R.string.settings));
                        highlightAtStart = getString(R.string.settings);
                        resetAll();
                        mDrawerLayout.closeDrawer(mDrawer);
                        break;

                    case 8:
                        // The contact row opens the feedback dialog built at the end of onCreate;
                        // it changes neither the title, the highlight nor the fragment.
                        mDrawerLayout.closeDrawer(mDrawer);
                        feedBack.show();
                        break;
                }
            }
        });

        btn_go_pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When inAppQueryRes is 0 the user gets a toast instead of the purchase dialog.
                // Either way the drawer is closed afterwards.
                if(inAppQueryRes == 0)
                    Toast.makeText(mainActivity, getString(R.string.google_ac_err), Toast.LENGTH_LONG).show();
                else {
                    DialogFragment proUpgradeDialog = new BuyProVersionDialog("Go Pro", "", "");
                    proUpgradeDialog.show(getSupportFragmentManager(), "Go Pro");
                }
                mDrawerLayout.closeDrawer(mDrawer);
            }
        });

        // These preferences hold the launch counter and the one-time flags for the rating prompt,
        // the auto-start prompt and the first-run drawer.
        SharedPreferences spAppCount = mainActivity.getSharedPreferences(getString(R.string.SPAppCount), Context.MODE_PRIVATE);

        final SharedPreferences.Editor spAppCountEdit =     spAppCount.edit();

        boolean rated = spAppCount.getBoolean(getString(R.string.SPCRated), false);
        int AppCountForRating = spAppCount.getInt(getString(R.string.SPCAppCntForRating), 0);
        boolean auto_ask = spAppCount.getBoolean(getString(R.string.SPCAutoAsk),false);

        // The counter is read before it is incremented, so the prompt checks the old value. A
        // stored 10 is written back as 11 and shows the prompt; a stored 9 becomes 10 with no
        // prompt. Once rated is true, counting stops.
        if(!rated) {
            spAppCountEdit.putInt(getString(R.string.SPCAppCntForRating), (AppCountForRating + 1));
            spAppCountEdit.apply();
            if(AppCountForRating >= 10) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(getString(R.string.rate_msg));
                builder.setPositiveButton(getString(R.string.button_rate_app), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rating sets the flag that stops the counter and this prompt for good,
                        // then opens the app's store address.
                        spAppCountEdit.putBoolean(getString(R.string.SPCRated),true);
                        spAppCountEdit.apply();

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_URL)));
                        startActivity(intent);
                    }
                });

                builder.setNeutralButton(getString(R.string.button_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Later sets the counter back to 5, so launches read 5 through 10 and the
                        // prompt returns on the sixth launch, the one that reads 10.
                        spAppCountEdit.putInt(getString(R.string.SPCAppCntForRating), 5);
                        spAppCountEdit.apply();
                    }
                });
                builder.create().show();
            }
        }

        // Uses the same counter value read above, before the increment. Starting from 0 on the
        // first launch, the seventh launch reads 6 and is the first to pass this check.
        if(!auto_ask) {
            if(AppCountForRating > 5) {
                // The flag is saved before the dialog is shown, so the prompt appears once whether
                // the user accepts, declines or dismisses it.
                spAppCountEdit.putBoolean(getString(R.string.SPCAutoAsk), true);
                spAppCountEdit.apply();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name));
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(getString(R.string.auto_ask_msg));
                builder.setPositiveButton(getString(R.string.take_me_there), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs the same swap, title and highlight steps as drawer row 6, but
                        // without the pending runnable, because the drawer is not open here.
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.main_frame, new AutoStartSettings());
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                        ft.commit();
                        ab.setTitle(getString(R.string.auto_start_settings));
                        highlightAtStart = getString(R.string.auto_start_settings);
                        resetAll();

                        ((MileageBuddyApplication)mainActivity.getApplication()).sendEvent(getString(R.string.take_me_there),"click");
                    }
                });

                builder.setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MileageBuddyApplication)mainActivity.getApplication()).sendEvent(getString(R.string.not_now),"click");
                    }
                });
                builder.create().show();
            }
        }

        // On first use, add a default vehicle and make it the selected one
        SharedPreferences SPVehicle = mainActivity.getSharedPreferences(getString(R.string.SPVehId), Context.MODE_PRIVATE);
        final SharedPreferences.Editor SPVehicleEdit = SPVehicle.edit();

        // When a registration is already set, only the first-time flag is cleared. Otherwise, on a
        // first run (the flag defaults to true), a default vehicle with blank fields is added and
        // saved as the selected vehicle id.
        if (SPVehicle.getBoolean(getString(R.string.SPCRegIsSet), false)) {
            SPVehicleEdit.putBoolean(getString(R.string.SPCFirstTime), false);
            SPVehicleEdit.apply();
        } else {
            if (SPVehicle.getBoolean(getString(R.string.SPCFirstTime), true)) {
                DatabaseInterface dbInter = new DatabaseInterface(mainActivity);
                dbInter.addVeh(getString(R.string.def_car), "", "", "", "", "", "", "");

                SPVehicleEdit.putBoolean(getString(R.string.SPCRegIsSet), true);
                SPVehicleEdit.putString(getString(R.string.SPCVehId), getString(R.string.def_car));
                SPVehicleEdit.putBoolean(getString(R.string.SPCFirstTime), false);
                // commit writes at once, unlike the apply calls elsewhere, so the flags are stored
                // before the code below goes on.
                SPVehicleEdit.commit();
            }
        }

        // On the first launch only, the drawer opens after 2000 ms and the help screen starts. The
        // flag is cleared straight away, not inside the delayed runnable.
        if(spAppCount.getBoolean(getString(R.string.SPCOpenDrawer),true)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                    Intent i = new Intent(mainActivity, MainScreenHelp.class);
                    startActivity(i);
                }
            }, 2000);
            spAppCountEdit.putBoolean(getString(R.string.SPCOpenDrawer),false);
            spAppCountEdit.apply();
        }

        // Runs after the default vehicle may have been added, so a first run already lists it
        // instead of the no-vehicle message.
        storeVehids();

        // The start screen is chosen in this order: restored state, then BundleGoTo, then a
        // half-trip notification or end action, then a trip-complete notification, then the
        // AddTrip default.
        Bundle b = mainActivity.getIntent().getExtras();
        String action = mainActivity.getIntent().getAction();

        // A re-created activity (a turn of the device) keeps the screen that the fragment manager
        // brought back, with its title and highlighted row. Otherwise a requested BundleGoTo is
        // copied back onto the activity intent. stacked makes the next back press take the
        // default path.
        if(savedInstanceState != null) {
            ab.setTitle(savedInstanceState.getCharSequence("title"));
            highlightAtStart = savedInstanceState.getString("highlight");
        } else if(b != null && b.containsKey(getString(R.string.BundleGoTo))) {
            // The requested value is put back on the activity intent for the AddTrip fragment
            // about to be created, and stacked makes the next back press use the default path.
            int goTo = b.getInt(getString(R.string.BundleGoTo));
            getIntent().putExtra(getString(R.string.BundleGoTo), goTo);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_frame, new AddTrip(), "ADDTRIP");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.commit();
            stacked = true;
            ab.setTitle(getString(R.string.home));

            highlightAtStart = getString(R.string.home);
            resetAll();

        } else if(b!=null && b.containsKey(getString(R.string.BundleHalfTripNoti)) ||   //Trip Start/End Notification
                (action != null && action.equals(getString(R.string.BundleHalfTripNotiEnd)))) { //Trip End Pending Intent Action string
            // Taken when the extras carry the half-trip key or the intent's action is the trip-end
            // string. BundleGoTo is set to 0, and the trip-end flag is added only for the action
            // case, before AddTrip is created.
            Bundle theBundle = new Bundle();
            theBundle.putInt(getString(R.string.BundleGoTo),0);
            if(action != null && action.equals(getString(R.string.BundleHalfTripNotiEnd)))
                theBundle.putBoolean(getString(R.string.BundleTripEndClicked), true);
            getIntent().putExtras(theBundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_frame, new AddTrip(), "ADDTRIP");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.commit();
            highlightAtStart = getString(R.string.home);
            resetAll();

        } else if(b!=null && b.containsKey(getString(R.string.BundleTripCompleteNoti))) { //Trip Complete Notification
            // A trip-complete notification opens the log instead of AddTrip.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_frame, new FuelLog());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.commit();
            ab.setTitle(getString(R.string.log));
            highlightAtStart = getString(R.string.log);
            resetAll();

            // The key is removed after use, so later checks of this intent do not take the log
            // path again.
            getIntent().removeExtra(getString(R.string.BundleTripCompleteNoti));

        } else {
            // Default start: AddTrip with a BundleGoTo of 0, the same as drawer row 0. The title
            // stays the start_trip text set earlier.
            getIntent().putExtra(getString(R.string.BundleGoTo), 0);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_frame, new AddTrip(), "ADDTRIP");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            ft.commit();
        }

        //Disable Auto Start feature if trial period expired
        if(!spAuto.getBoolean(mainActivity.getString(R.string.SPCPro),false)) {
            // Only non-pro users with a recorded first pop-up date are checked. The getLong
            // default is never used, because contains has already been tested.
            if(spAuto.contains(mainActivity.getString(R.string.SPCFirstPopUpDate))) {
                // 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms, which fits in an int. Auto start is
                // turned off once the first pop-up date plus that span is earlier than now.
                if((spAuto.getLong(mainActivity.getString(R.string.SPCFirstPopUpDate), System.currentTimeMillis())+((TRIAL_PERIOD_DAYS*24*60*60*1000))) < System.currentTimeMillis()) { //Trial expired

                    //Disable Auto Start Feature
                    if(spAuto.getBoolean(mainActivity.getString(R.string.SPCGPSAutoStart),false)) {
                        TrialExpired trialExpired = new TrialExpired(mainActivity);
                        trialExpired.disableAuto();
                    }
                }
            }
        }


        // Text for the feedback dialog opened by drawer row 8, which shows it without radio
        // buttons.
        FeedbackSettings feedbackSettings = new FeedbackSettings();
        feedbackSettings.setTitle(getString(R.string.contact));
        feedbackSettings.setText(getString(R.string.feedback_msg));
        feedbackSettings.setRadioButtons(false);
        feedbackSettings.setReplyTitle(getString(R.string.feedback_response));
        feedbackSettings.setYourComments(getString(R.string.feedback_hint));
        feedbackSettings.setCancelButtonText(getString(R.string.cancel));
        feedbackSettings.setSendButtonText(getString(R.string.send));

        // Built last, after everything else in onCreate; the contact row's feedBack.show() relies
        // on it.
        feedBack = new FeedbackDialog(this,getString(R.string.feedback_key), feedbackSettings);
    }

    @Override
    public void onPause() {
        super.onPause();
        // pos is static and may be changed by another MainActivity while this one is paused, so
        // its value is kept here for onResume to put back.
        posAtPause = pos;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A second MainActivity, opened to edit or delete from ViewRecord or SelectedList, took
        // over the shared state (and may have cleared it on closing); this one takes it back.
        if(mainActivity != this) {
            mainActivity = this;
            pos = posAtPause;
            storeVehids();
            if(((MileageBuddyApplication)mainActivity.getApplication()).mHelper == null)
                makeInAppConn();
        }
        // The button is only hidden, never shown again here, so a purchase made while paused takes
        // effect on the next resume.
        if(((MileageBuddyApplication)mainActivity.getApplication()).proPurchaseMade) {
            btn_go_pro.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Only the MainActivity holding the shared state releases it; a second one closing after
        // the first has taken it back leaves it alone.
        if(mainActivity != this) {
            super.onDestroy();
            return;
        }

        if(((MileageBuddyApplication)mainActivity.getApplication()).mHelper != null)
            ((MileageBuddyApplication)mainActivity.getApplication()).mHelper.dispose();
        ((MileageBuddyApplication)mainActivity.getApplication()).mHelper = null;

        // The database is closed and the static lists are emptied only by the owning instance,
        // since other screens read these lists.
        DatabaseHelper.closeDB();

        vehid.clear();
        pic_bmp.clear();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (((MileageBuddyApplication)mainActivity.getApplication()).mHelper == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (!((MileageBuddyApplication)mainActivity.getApplication()).mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper, so pass it on
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate when savedInstanceState is not null, so a re-created activity keeps
        // its title and highlighted drawer row.
        outState.putCharSequence("title", ab.getTitle());
        outState.putString("highlight", highlightAtStart);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's icon with the drawer's restored open or closed state once the
        // activity has been restored.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time from pos; values not listed below leave it empty.
        menu.clear();
        // Every listed pos inflates the same form menu and only changes the action_save icon: 0
        // and 1 keep the menu's own icon, 2 delete, 3 search, 7 send and 8 add.
        if (pos == 0 || pos == 1) {
            getMenuInflater().inflate(R.menu.form_menu, menu);
        } else if (pos == 2) {
            getMenuInflater().inflate(R.menu.form_menu, menu);
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            // Context.getDrawable(int) exists from Lollipop on; older devices use the Resources
            // method instead.
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                menu.findItem(R.id.action_save).setIcon(mainActivity.getDrawable(R.drawable.ic_delete));
            } else {
                menu.findItem(R.id.action_save).setIcon(getResources().getDrawable(R.drawable.ic_delete));
            }
        } else if (pos == 3) {
            getMenuInflater().inflate(R.menu.form_menu, menu);
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                menu.findItem(R.id.action_save).setIcon(mainActivity.getDrawable(R.drawable.ic_search));
            } else {
                menu.findItem(R.id.action_save).setIcon(getResources().getDrawable(R.drawable.ic_search));
            }
        } else if (pos == 7) {
            getMenuInflater().inflate(R.menu.form_menu, menu);
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                menu.findItem(R.id.action_save).setIcon(mainActivity.getDrawable(R.drawable.ic_send));
            } else {
                menu.findItem(R.id.action_save).setIcon(getResources().getDrawable(R.drawable.ic_send));
            }
        } else if (pos == 8) {
            getMenuInflater().inflate(R.menu.form_menu, menu);
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                menu.findItem(R.id.action_save).setIcon(mainActivity.getDrawable(R.drawable.ic_add));
            } else {
                menu.findItem(R.id.action_save).setIcon(getResources().getDrawable(R.drawable.ic_add));
            }
        } else {
            menu.clear();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps on the home button open or close the drawer and stop here, so the pos actions below
        // run only for the action_save item.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // For pos 0 to 2 the trip form is looked up by the ADDTRIP tag first, then EDITTRIP, and
        // saved; a result of -1 keeps the keyboard open.
        if (pos == 0 || pos == 1 || pos == 2) {
            AddTrip at = (AddTrip) getSupportFragmentManager().findFragmentByTag("ADDTRIP");
            if (at == null) {
                at = (AddTrip) getSupportFragmentManager().findFragmentByTag("EDITTRIP");
            }
            long retVal = at.saveTrip("save");
            if (retVal != -1) {
                at.getRidOfKeyboard();
            }

        } else if (pos == 3) {
            // pos 3 opens the search screen, pos 7 asks the EMAIL fragment to send, and pos 8
            // opens the registration screen in add mode with an empty vehicle id.
            Intent i = new Intent(mainActivity, SearchRecord.class);
            startActivity(i);

        } else if (pos == 7) {
            Email email = (Email) getSupportFragmentManager().findFragmentByTag("EMAIL");
            email.sendEmail();

        } else if (pos == 8) {
            Intent i = new Intent(mainActivity, GetRegistration.class);
            i.putExtra(getString(R.string.BundleGRAction), "add");
            i.putExtra(getString(R.string.BundleGRVehId), "");
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the parallel vehicle lists from the database cursor. Column 4 is taken as the id
     * and column 9 as the picture path; an empty path gets the default square image.
     */
    public static void storeVehids() {
        // Both lists are emptied first, so repeated calls, such as from onResume, do not add
        // duplicates.
        vehid.clear();
        pic_bmp.clear();
        Bitmap temp;
        DatabaseInterface DBInter = new DatabaseInterface(mainActivity);
        Cursor c = DBInter.getVehicles();
        if (c.moveToFirst()) {
            do {
                vehid.add(c.getString(4));

                String path = c.getString(9);
                if(path != null && path.length() > 0) {
                    //Decode path to bitmap
                    temp = thumbnailBitmap(path);

                    // On a null thumbnail a toast is shown and null keeps this row's place in
                    // pic_bmp, so the lists stay aligned and the row keeps its default image.
                    if (temp != null) {
                        pic_bmp.add(temp);
                    } else {
                        pic_bmp.add(null);
                        Toast.makeText(mainActivity,mainActivity.getString(R.string.pic_err_load),Toast.LENGTH_SHORT).show();
                    }

                } else {
                    if (mainActivity != null)
                        pic_bmp.add(BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.no_image_sq));
                }

            } while (c.moveToNext());
        } else {
            // With no vehicles, the lists hold one entry: the no-vehicle message text with the
            // default image, so readers never see empty lists after this call.
            vehid.add(mainActivity.getString(R.string.NoActVehMsg));
            if (mainActivity != null)
                pic_bmp.add(BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.no_image_sq));
        }
        // The cursor is closed on both the empty and the filled path.
        c.close();
    }

    /*
    Return bitmap after decoding a file for thumbnail purpose
     */

    private static Bitmap thumbnailBitmap(String path) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 10;
            // A bounds-only decode: outWidth and outHeight then hold the image's full size, and
            // the ratios below are taken from them. No bitmap is made.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);

            // Each ratio is the side length divided by 100, rounded up. For a 4000×3000 photo,
            // heightRatio is 30 and widthRatio is 40, so the larger value, 40, becomes the sample
            // size.
            int heightRatio = (int) Math.ceil(o.outHeight / (float) 100);
            int widthRatio = (int) Math.ceil(o.outWidth / (float) 100);

            if (heightRatio > 1 || widthRatio > 1) {
                if (heightRatio > widthRatio) {
                    o.inSampleSize = heightRatio;
                } else {
                    o.inSampleSize = widthRatio;
                }
            } else {
                // When both ratios are 1 or less, as for an 80×60 image, the sample size falls
                // back to 10.
                o.inSampleSize = 10;
            }
            o.inDither = false;
            o.inPurgeable = true;
            // The bounds-only flag must be turned off here, or the second decodeFile would again
            // return no bitmap.
            o.inJustDecodeBounds = false;

            ExifInterface exif = new ExifInterface(path);

            // A missing orientation tag reads as normal, which leaves the matrix as the identity
            // and the image unturned.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }

            Bitmap temp = BitmapFactory.decodeFile(path, o);
            // The sampled bitmap is copied through the rotation matrix with filtering; for 90 and
            // 270 degrees the result's width and height are swapped.
            bitmap = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as an unreadable file, gives the default square image instead of
            // null.
            bitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.no_image_sq);
        } catch (OutOfMemoryError oom) {

        }

        // Stays null if an OutOfMemoryError was caught before a bitmap was assigned; storeVehids
        // treats null as a load error.
        return bitmap;
    }


    //Returns a chooser intent with email apps only
    public Intent createEmailOnlyChooserIntent(Intent source, CharSequence chooserTitle) {
        // Builds one copy of the source intent for each app that can handle a mailto address, so
        // the chooser lists only email apps.
        Stack<Intent> intents = new Stack<>();
        Intent i = new Intent(android.content.Intent.ACTION_SENDTO,
                Uri.fromParts(
                        "mailto", "info@domain.com", null));
        List<ResolveInfo> activities = mainActivity.getPackageManager().queryIntentActivities(i, 0);

        for(ResolveInfo ri : activities) {
            Intent target = new Intent(source);
            // Each copy is pinned to one package, so the chooser shows that app directly.
            target.setPackage(ri.activityInfo.packageName);
            intents.add(target);
        }

        if(!intents.isEmpty()) {
            // The first copy added becomes the chooser's main target and the rest are passed as
            // initial intents. With no email apps at all, a plain chooser over the unchanged
            // source is returned.
            Intent chooserIntent = Intent.createChooser(intents.remove(0), chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
            return chooserIntent;
        } else {
            return Intent.createChooser(source, chooserTitle);
        }
    }

    /**
     * Draws the drawer rows from the title list, picking each icon and the active colour by
     * comparing the row's title text with highlightAtStart.
     */
    public class navigationDrawerAdapterClass extends ArrayAdapter<String> {
        ArrayList<String> item;
        private LayoutInflater myInflator;

        public navigationDrawerAdapterClass(Context context, int rowView, ArrayList<String> item) {
            // The item list is kept by reference, so positions match the titles list in onCreate.
            super(context, rowView, item);
            this.item = item;
            myInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call, so rows never inherit a highlight from reuse;
            // only the active row needs its colour set.
            View view = myInflator.inflate(R.layout.drawer_list_item, null);
            ImageView iv_icon = (ImageView) view.findViewById(R.id.imageViewNavigationIcon);

            TextView tv_title = (TextView) view.findViewById(R.id.textViewNavigationTitle);
            tv_title.setText(item.get(position));

            // Rows are matched by their visible title, so changing a title string without the
            // matching comparison leaves that row with no icon.
            if (item.get(position).equals(getString(R.string.home))) {
                if (highlightAtStart.equals(getString(R.string.home))) {
                    iv_icon.setImageResource(R.drawable.ic_home_active);
                    tv_title.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.ic_home);
                }
            } else if (item.get(position).equals(getString(R.string.reports))) {
                if (highlightAtStart.equals(getString(R.string.reports))) {
                    iv_icon.setImageResource(R.drawable.ic_reports_active);
                    tv_title.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.ic_reports);
                }
            } else if (item.get(position).equals(getString(R.string.log))) {
                if (highlightAtStart.equals(getString(R.string.log))) {
                    iv_icon.setImageResource(R.drawable.n_log_active);
                    tv_title.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.n_log);
                }
            } else if (item.get(position).equals(getString(R.string.backup))) {
                if (highlightAtStart.equals(getString(R.string.backup))) {
                    iv_icon.setImageResource(R.drawable.n_backup_active);
                    tv_title.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.n_backup);
                }
            } else if (item.get(position).equals(getString(R.string.email))) {
                if (highlightAtStart.equals(getString(R.string.email))) {
                    iv_icon.setImageResource(R.drawable.n_email_log_active);
                    tv_title.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.n_email_log);
                }
            } else if (item.get(position).equals(getString(R.string.vehicle))) {
                if (highlightAtStart.equals(getString(R.string.vehicle))) {
                    iv_icon.setImageResource(R.drawable.n_vehicles_active);
                    tv_title.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.n_vehicles);
                }
            } else if (item.get(position).equals(getString(R.string.auto_start_settings))) {
                if (highlightAtStart.equals(getString(R.string.auto_start_settings))) {
                    iv_icon.setImageResource(R.drawable.ic_auto_start_active);
                    tv_title.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.ic_auto_start);
                }
            } else if (item.get(position).equals(getString(R.string.settings))) {
                if (highlightAtStart.equals(getString(R.string.settings))) {
                    iv_icon.setImageResource(R.drawable.n_settings_active);
                    tv_title.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.n_settings);
                }
            } else if (item.get(position).equals(getString(R.string.contact))) {
                    // The contact row is never drawn as active; it always gets the plain feedback
                    // icon.
                    iv_icon.setImageResource(R.drawable.n_feedback);
            }
            return view;
        }
    }

    // Updates icons and text colours of the drawer rows to reflect the highlighted entry
    public void resetAll() {
        for (int i = 0; i < mDrawerList.getChildCount(); i++) {
            View vi = mDrawerList.getChildAt(i);
            TextView txtview = (TextView) vi.findViewById(R.id.textViewNavigationTitle);
            ImageView iv_icon = (ImageView) vi.findViewById(R.id.imageViewNavigationIcon);

            // Existing rows keep their old colours, so unlike getView both the icon and the text
            // colour are set in each branch.
            if (txtview.getText().toString().equals(getString(R.string.home))) {
                if (highlightAtStart.equals(getString(R.string.home))) {
                    iv_icon.setImageResource(R.drawable.ic_home_active);
                    txtview.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.ic_home);
                    txtview.setTextColor(getResources().getColor(R.color.navigation_drawer_textcolor));
                }
            } else if (txtview.getText().toString().equals(getString(R.string.reports))) {
                if (highlightAtStart.equals(getString(R.string.reports))) {
                    iv_icon.setImageResource(R.drawable.ic_reports_active);
                    txtview.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.ic_reports);
                    txtview.setTextColor(getResources().getColor(R.color.navigation_drawer_textcolor));
                }
            } else if (txtview.getText().toString().equals(getString(R.string.log))) {
                if (highlightAtStart.equals(getString(R.string.log))) {
                    iv_icon.setImageResource(R.drawable.n_log_active);
                    txtview.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.n_log);
                    txtview.setTextColor(getResources().getColor(R.color.navigation_drawer_textcolor));
                }
            } else if (txtview.getText().toString().equals(getString(R.string.backup))) {
                if (highlightAtStart.equals(getString(R.string.backup))) {
                    iv_icon.setImageResource(R.drawable.n_backup_active);
                    txtview.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.n_backup);
                    txtview.setTextColor(getResources().getColor(R.color.navigation_drawer_textcolor));
                }
            } else if (txtview.getText().toString().equals(getString(R.string.email))) {
                if (highlightAtStart.equals(getString(R.string.email))) {
                    iv_icon.setImageResource(R.drawable.n_email_log_active);
                    txtview.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.n_email_log);
                    txtview.setTextColor(getResources().getColor(R.color.navigation_drawer_textcolor));
                }
            } else if (txtview.getText().toString().equals(getString(R.string.vehicle))) {
                if (highlightAtStart.equals(getString(R.string.vehicle))) {
                    iv_icon.setImageResource(R.drawable.n_vehicles_active);
                    txtview.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.n_vehicles);
                    txtview.setTextColor(getResources().getColor(R.color.navigation_drawer_textcolor));
                }
            } else if (txtview.getText().toString().equals(getString(R.string.auto_start_settings))) {
                if (highlightAtStart.equals(getString(R.string.auto_start_settings))) {
                    iv_icon.setImageResource(R.drawable.ic_auto_start_active);
                    txtview.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.ic_auto_start);
                    txtview.setTextColor(getResources().getColor(R.color.navigation_drawer_textcolor));
                }
            } else if (txtview.getText().toString().equals(getString(R.string.settings))) {
                if (highlightAtStart.equals(getString(R.string.settings))) {
                    iv_icon.setImageResource(R.drawable.n_settings_active);
                    txtview.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    iv_icon.setImageResource(R.drawable.n_settings);
                    txtview.setTextColor(getResources().getColor(R.color.navigation_drawer_textcolor));
                }
            } else if (txtview.getText().toString().equals(getString(R.string.contact))) {
                    iv_icon.setImageResource(R.drawable.n_feedback);
                    txtview.setTextColor(getResources().getColor(R.color.navigation_drawer_textcolor));
            }
        }
    }

    /**
     * Creates the billing helper on the application object, then chains the calls: setup, then the
     * user's purchases, then the product's price. The purchase listener is also stored on the
     * application for use later.
     */
    private void makeInAppConn() {
        String public_key = getString(R.string.public_key);

        // Create the helper, passing it our context and the public key to verify signatures with
        ((MileageBuddyApplication)mainActivity.getApplication()).mHelper = new IabHelper(mainActivity, public_key);

        // The one product id whose store details are asked for in the second inventory query.
        final ArrayList<String> productList = new ArrayList<>();
        productList.add(getString(R.string.prod_id));

        final IabHelper.QueryInventoryFinishedListener storeInvListener =
                new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        // Stores the product's price for display. If the details cannot be read,
                        // the price becomes "Err"; a failed query leaves the old text and
                        // inAppQueryRes unchanged.
                        if (result.isSuccess()) {
                            inAppQueryRes = 1;
                            try {
                                ((MileageBuddyApplication)mainActivity.getApplication()).proPrice = inv.getSkuDetails(getString(R.string.prod_id)).getPrice();
                            } catch (Exception e) {
                                e.printStackTrace();
                                ((MileageBuddyApplication)mainActivity.getApplication()).proPrice = "Err";
                            }
                        }
                    }
                };

        // Runs after setup succeeds. It reads whether the product is owned, saves that under the
        // pro key, and only then asks for store details.
        final IabHelper.QueryInventoryFinishedListener userInvListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                // The helper may have been disposed in onDestroy while the query was running; in
                // that case the result is dropped.
                if (((MileageBuddyApplication)mainActivity.getApplication()).mHelper == null) // helper already disposed
                    return;

                // A failed query is only reported as an event; the saved pro flag is not changed.
                if (result.isFailure()) {
                    ((MileageBuddyApplication)mainActivity.getApplication()).sendEvent(result.getMessage(), getString(R.string.event_user_inv));

                } else {
                    // Do we have the premium upgrade?
                    ((MileageBuddyApplication)mainActivity.getApplication()).proPurchaseMade = inventory.hasPurchase(getString(R.string.prod_id));

                    // The result is written to preferences with commit, so the next onCreate reads
                    // the same value before the billing query returns.
                    SharedPreferences SPAuto = mainActivity.getSharedPreferences(getString(R.string.SPAuto), Context.MODE_PRIVATE);
                    SharedPreferences.Editor SPAutoEdit = SPAuto.edit();
                    SPAutoEdit.putBoolean(getString(R.string.SPCPro), ((MileageBuddyApplication)mainActivity.getApplication()).proPurchaseMade);
                    SPAutoEdit.commit();

                    // A second async operation on the helper while another is running throws
                    // IllegalStateException; the user gets a toast and the price keeps its current
                    // text.
                    try //catching illegalstateexception for Multiple Asynchronous Operation Bug
                    {
                        ((MileageBuddyApplication)mainActivity.getApplication()).mHelper.queryInventoryAsync(true, productList, storeInvListener);
                    } catch (IllegalStateException e) {
                        Toast.makeText(mainActivity, getString(R.string.store_query_err), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        ((MileageBuddyApplication)mainActivity.getApplication()).purFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            // On success, the pro flag is set in memory and in preferences only when the bought
            // SKU matches the product id; a failure shows a toast and reports the message.
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                if (result.isFailure()) {
                    Toast.makeText(mainActivity, getString(R.string.pur_err), Toast.LENGTH_LONG).show();
                    ((MileageBuddyApplication)mainActivity.getApplication()).sendEvent(result.getMessage(), "Purchase Err");
                    return;
                } else if (purchase.getSku().equals(getString(R.string.prod_id))) {
                    // inform the user
                    Toast.makeText(mainActivity, getString(R.string.pur_thanks), Toast.LENGTH_LONG).show();
                    SharedPreferences SPAuto = mainActivity.getSharedPreferences(getString(R.string.SPAuto), Context.MODE_PRIVATE);
                    SharedPreferences.Editor SPAutoEdit = SPAuto.edit();
                    SPAutoEdit.putBoolean(getString(R.string.SPCPro), true);
                    SPAutoEdit.commit();
                    ((MileageBuddyApplication)mainActivity.getApplication()).proPurchaseMade = true;
                }
            }
        };

        // Initialize in app billing; on success query the user's inventory
        ((MileageBuddyApplication)mainActivity.getApplication()).mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // The user inventory is queried only after a successful setup; a failed setup leaves
            // the purchase flag as read from preferences.
            public void onIabSetupFinished(IabResult result) {

                if (result.isSuccess()) {
                    try {
                        ((MileageBuddyApplication)mainActivity.getApplication()).mHelper.queryInventoryAsync(userInvListener);
                    } catch (IllegalStateException | NullPointerException e) {
                        Toast.makeText(mainActivity, getString(R.string.store_query_err), Toast.LENGTH_LONG).show();
                    }
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (((MileageBuddyApplication)mainActivity.getApplication()).mHelper == null) return;

            }


        });
    }
    @Override
    public void onBackPressed()
    {
        try {
            FragmentManager fm = getSupportFragmentManager();
            AddTrip at = (AddTrip) fm.findFragmentByTag("ADDTRIP");
            if (at != null && at.isVisible() || stacked) {
                // stacked is cleared here, so only the first back press after a BundleGoTo start
                // skips the return to home.
                stacked = false;
                super.onBackPressed();
            } else {
                // Returning home repeats drawer row 0's steps at once, without a pending runnable:
                // BundleGoTo 0, a new AddTrip, the home title and the highlight.
                getIntent().putExtra(getString(R.string.BundleGoTo), 0);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.main_frame, new AddTrip(), "ADDTRIP");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                ft.commit();
                ab.setTitle(getString(R.string.home));

                highlightAtStart = getString(R.string.home);
                resetAll();
            }
        } catch (Exception e) {
            // Any exception during the back handling ends the activity instead of leaving the user
            // on the current screen.
            finish();
        }
    }

}
