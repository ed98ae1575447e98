package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * This class is used to display the vehicles registered for a particular account and also selecting one of them.
 * The selected vehicle becomes active vehicle and all the records entered are related to this vehicle until a new one is selected.
 */
public class Vehicle extends ListFragment {
    private DatabaseInterface dbInter;
    private Activity mainActivity;
    SharedPreferences SPObj;
    private String vehId;
    /**
     * Static so other screens can read it without a reference to this fragment. It is set true in
     * onCreate and is used when switching from the menu to this fragment.
     */
    public static boolean vehVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mainActivity = getActivity();
        /* Getting preferences and setting them */
        SPObj = getActivity().getSharedPreferences(getString(R.string.SPVehId), Context.MODE_PRIVATE);
        // When no vehicle has been saved, vehId holds the no_veh_id string. No row then matches
        // it, so no radio starts checked unless the single-vehicle auto-select below fires.
        vehId = SPObj.getString(getString(R.string.SPCVehId), getString(R.string.no_veh_id));
        /* Initializing databaseInterface class */
        dbInter = new DatabaseInterface(getActivity());
        /* Sets the boolean value to indicate that this fragment is in view. This is used for switching from menu to this fragment */
        vehVisible = true;
        // The position is set before invalidateOptionsMenu so that the rebuilt menu sees the new
        // value.
        MainActivity.pos = 8;
        mainActivity.invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_vehicle, container, false);
    }

    // Reports the screen name to the application
    @Override
    public void onStart()
    {
        super.onStart();
        ((MileageBuddyApplication) mainActivity.getApplication()).sendScreenName(getString(R.string.ETScVeh));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The list and the active vehId are read here rather than only in onCreate, so edits or
        // deletions made in GetRegistration show up when this screen returns.
        vehId = SPObj.getString(getString(R.string.SPCVehId), getString(R.string.no_veh_id));
        populateRadios(); // Updating the values in the listview of this schema in case of any updates from others
    }

    /**
     * Builds two parallel lists from the vehicle cursor: column 4 is the vehicle id and column 9
     * the picture path. Index i in one list must match index i in the other.
     */
    private void populateRadios() {
        ArrayList<String> vehIds = new ArrayList<String>();
        ArrayList<String> picPath = new ArrayList<String>();
        Cursor c = dbInter.getVehicles();
        // A fresh cursor sits before the first row, so one moveToNext per pass visits each row
        // exactly once. With zero rows the adapter gets empty lists.
        for(int i = 1; i <= c.getCount(); i++) {
            c.moveToNext();
            vehIds.add(c.getString(4));
            picPath.add(c.getString(9));
        }
        c.close();

        setListAdapter(new VehicleListAdapter(mainActivity, R.layout.list_vehicle, vehIds, picPath));
    }

    /** This method is used for generating thumbnails for the images being saved for the vehicle. */
    private Bitmap thumbnailBitmap(String path) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outHeight and outWidth with the image's full size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // With inSampleSize 4 each side is decoded at a quarter size. It stays for a photo of
            // 150 pixels or less a side; a larger one is sampled down to about 150 below.
            options.inSampleSize = 4;
            final int REQUIRED_SIZE = 150;

            int heightRatio = (int)Math.ceil(options.outHeight/(float)REQUIRED_SIZE);
            int widthRatio = (int)Math.ceil(options.outWidth/(float)REQUIRED_SIZE);

            if (heightRatio > 1 || widthRatio > 1) {
                if (heightRatio > widthRatio) {
                    options.inSampleSize = heightRatio;
                } else {
                    options.inSampleSize = widthRatio;
                }
            } else {
                options.inSampleSize = 4;
            }

            options.inDither = false;
            options.inPurgeable = true;
            options.inJustDecodeBounds = false;
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            // EXIF orientations 6, 3 and 8 mark an image stored turned by 90, 180 and 270 degrees.
            // Rotating by the same angle shows it upright; every other value is left unrotated.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            Bitmap b1 = BitmapFactory.decodeFile(path, options);
            // The matrix applies the rotation while copying. If decodeFile returned null, getWidth
            // throws, the catch below handles it, and the method returns null.
            bitmap = Bitmap.createBitmap(b1, 0, 0, b1.getWidth(), b1.getHeight(), matrix, true);
        } catch(Exception e) {
            e.printStackTrace();
        } catch(OutOfMemoryError e) {
        }
        // Null whenever decoding failed or memory ran out; callers must check for it.
        return bitmap;
    }

    /**
     * This class is used for creating customized ListView for displaying the images and veh Ids
     * and populating the values.
     */
    private class VehicleListAdapter extends ArrayAdapter<String> {
        private LayoutInflater myInflator;
        private ArrayList<String> vehIds;
        private ArrayList<String> picPath;

        /**
         * The super class and this adapter share the same vehIds list. picPath must stay the same
         * length and in the same order.
         */
        public VehicleListAdapter(Context ctx, int rowView, ArrayList<String> vehIds, ArrayList<String> picPath) {
            super(ctx, rowView, vehIds);
            this.vehIds = vehIds;
            this.picPath = picPath;
            myInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and decodes its picture again, so the listeners below
            // always bind to this row's own views.
            View view = myInflator.inflate(R.layout.list_vehicle, null);

            ImageView pic = (ImageView) view.findViewById(R.id.imageViewPic);
            final RadioButton rbVehID = (RadioButton) view.findViewById(R.id.radioVeh);
            final ImageView more = (ImageView) view.findViewById(R.id.imageViewMore);

            // If and when path exists for the pic obtained
            if(picPath.get(position) != null && picPath.get(position).length() > 0) {
                Bitmap temp = thumbnailBitmap(picPath.get(position));
                if(temp != null) {
                    pic.setImageBitmap(temp);
                } else {
                    Toast.makeText(mainActivity, getString(R.string.pic_err_oom), Toast.LENGTH_SHORT).show();
                }
            } else {
                pic.setImageResource(R.drawable.no_image_sq);
            }

            // Setting the value in the radiobutton
            rbVehID.setText(vehIds.get(position));
            // The check state comes from vehId, not from the button itself. After
            // notifyDataSetChanged every row is redrawn and only the active id appears checked.
            if(vehIds.get(position).equals(vehId)) {
                rbVehID.setChecked(true);
            } else {
                rbVehID.setChecked(false);
            }
            // With exactly one vehicle that is not yet active, it is activated automatically.
            // performClick runs before the click listener below is attached, so it only checks the
            // button, and the saving is repeated inline here.
            if(vehIds.size() == 1 && !rbVehID.isChecked() && rbVehID.getText().toString().equals(vehIds.get(position))) {
                rbVehID.performClick();
                vehId = rbVehID.getText().toString();
                // On the redraw vehId now matches, so this branch is skipped and does not repeat.
                notifyDataSetChanged();
                SharedPreferences.Editor SPEditor = SPObj.edit();
                SPEditor.putBoolean(getString(R.string.SPCRegIsSet), true);
                SPEditor.putString(getString(R.string.SPCVehId), vehId);
                SPEditor.apply();
                Toast.makeText(mainActivity, vehId + getString(R.string.activated_msg), Toast.LENGTH_LONG).show();
            }

            // Creating a popup for edit and delete for each item of this list
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(mainActivity, more);
                    popup.getMenuInflater().inflate(R.menu.vehicle_popup_menu,
                            popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Only the edit title is matched; every other item is treated as
                            // delete.
                            if(item.getTitle().toString().equals(getString(R.string.edit))) {
                                Intent i = new Intent(mainActivity, GetRegistration.class);
                                i.putExtra(getString(R.string.BundleGRAction), "edit");
                                // The id is read from the radio text when the item is clicked.
                                i.putExtra(getString(R.string.BundleGRVehId), rbVehID.getText().toString());
                                mainActivity.startActivity(i);
                            } else {
                                Intent i = new Intent(mainActivity, GetRegistration.class);
                                i.putExtra(getString(R.string.BundleGRAction), "del");
                                i.putExtra(getString(R.string.BundleGRVehId), rbVehID.getText().toString());
                                mainActivity.startActivity(i);
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            // Linking the radio buttons to this onClick method
            rbVehID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same preference keys as the auto-select above, so either path
                    // leaves the same saved state.
                    vehId = ((RadioButton) v).getText() .toString();
                    notifyDataSetChanged(); // Setting the checkbox itself for UI purpose
                    SharedPreferences.Editor SPEditor = SPObj.edit();
                    SPEditor.putBoolean(getString(R.string.SPCRegIsSet), true);
                    SPEditor.putString(getString(R.string.SPCVehId), vehId);
                    SPEditor.apply(); // Storing the veh Id selected to the SP for further use.
                    Toast.makeText(mainActivity, vehId + getString(R.string.activated_msg), Toast.LENGTH_LONG).show();
                }
            });

            // Tapping the picture acts exactly like tapping the radio button.
            pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rbVehID.performClick();
                }
            });

            return view;
        }
    }

}
