/*
 * Runs the screen that adds, edits or deletes one vehicle record, in the mode given by the action
 * string from the launching intent or from saved state. In edit and delete modes onCreate loads
 * the record through DatabaseInterface.getVehDetails into the fields, and delete mode then locks
 * every field. The photo picker (request 9) and the speech recognizer in the notes dialog (request
 * 8) both return through onActivityResult. The save menu item calls saveData, which writes through
 * dbInter, updates the shared-preference active vehicle when the record is the active one, closes
 * the screen and calls MainActivity.storeVehids. Back in add mode with typed input offers
 * SaveDialogFragment.
 */
package ixdavel.andriod.mileagebuddy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class GetRegistration extends AppCompatActivity {
	private Activity mainActivity;
	private DatabaseInterface dbInter;
	/**
	 * Compared against "add", "edit" and "del"; saveData writes the record only for "add" or
	 * "edit", and any other value takes its delete path.
	 */
	private String action;
	/**
	 * vehId names the record being edited or deleted; spVehId is the active vehicle from shared
	 * preferences, or the no_veh_id string when none is stored, and equality between them decides
	 * whether saveData rewrites the preference.
	 */
	private String vehId, spVehId;
	/**
	 * Filled from column 0 of the vehicle row only in edit and delete modes, then passed to
	 * updateVeh or deleteVeh.
	 */
	private int rowid;
	EditText make,year,model,lic,vin,insurance;
    EditText notes, ed_notes;
    ImageView pic;
    ImageView addPhoto;
    ImageView editPhoto;
    TextView tv_addPhoto;
    LinearLayout llAddPhoto; 
    /**
     * An empty or null path means no photo; it is filled from column 8 of the stored row or from
     * the picker result.
     */
    private String pic_path = "";
    View editPhotoBackG;
    /**
     * Set only after a picked photo decodes, so onSaveInstanceState can carry the pick across
     * recreation.
     */
    private File pic_file;
    private Bundle bundle;
	TextView tv_showMore;
	/**
	 * Tracks whether the extra-fields layout is shown, so each tap on tv_showMore flips it.
	 */
	private boolean showMore=false;
    @SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        setContentView(R.layout.get_registration);
        final ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		dbInter = new DatabaseInterface(mainActivity);
		// On recreation the saved state already holds the action and vehId written by
		// onSaveInstanceState; the intent extras are read only on first creation, and either
		// source must carry the action because it is read unconditionally below.
		if(savedInstanceState != null){
			bundle = savedInstanceState;
			if(bundle.containsKey(getString(R.string.BundlePhotoPath)))
				pic_file = new File(bundle.getString(getString(R.string.BundlePhotoPath)));
		} else{
			bundle = mainActivity.getIntent().getExtras();
		}
		action = bundle.getString(getString(R.string.BundleGRAction));
		vehId = bundle.getString(getString(R.string.BundleGRVehId));
		SharedPreferences SPObj = mainActivity.getSharedPreferences(getString(R.string.SPVehId),MODE_PRIVATE);
		spVehId = SPObj.getString(getString(R.string.SPCVehId), getString(R.string.no_veh_id));
		// The title follows the mode; any action other than "edit" or "del" gets the add title.
		if(action.equals("edit"))
			ab.setTitle(getString(R.string.edit_veh_msg));
		else if(action.equals("del"))
				ab.setTitle(getString(R.string.del_veh_msg));
			else
				ab.setTitle(getString(R.string.ent_veh_tv));
		make = (EditText) findViewById(R.id.editTextMake);
		model = (EditText)findViewById(R.id.editTextModel);
        tv_showMore = (TextView) findViewById(R.id.textViewShowMore);
		lic = (EditText)findViewById(R.id.editTextLic);
		year = (EditText)findViewById(R.id.editTextYear);
		vin = (EditText)findViewById(R.id.editTextVin);
		insurance = (EditText)findViewById(R.id.editTextInsuranceNo);
        notes = (EditText)findViewById(R.id.EditTextNotes);
		pic = (ImageView)findViewById(R.id.imageViewPic);
		addPhoto = (ImageView)findViewById(R.id.imageViewAddPhoto);
		tv_addPhoto = (TextView) findViewById(R.id.textViewAddPhoto);
		llAddPhoto = (LinearLayout)findViewById(R.id.layoutAddPhoto);
		editPhoto = (ImageView)findViewById(R.id.imageViewEditPhoto);
		editPhotoBackG = findViewById(R.id.viewEditPhotoBackground);
        TextView delNote = (TextView)findViewById(R.id.textViewDelNote);
        final RelativeLayout rl_showMore = (RelativeLayout) findViewById(R.id.moreLayout);

        make.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Removes every comma, for example "Ford, Focus" becomes "Ford Focus"; setText fires
            // this watcher again, but that pass finds no comma and stops, and the selection is
            // moved to the end so typing continues there.
            public void afterTextChanged(Editable s) {
                String result = s.toString().replace(",", "");
                if (!s.toString().equals(result)) {
                    make.setText(result);
                    make.setSelection(result.length());
                    Toast.makeText(mainActivity,getString(R.string.mk_model_comma_err), Toast.LENGTH_SHORT).show();
                }
            }

        });
        // Same comma rule as make, since make and model share the error message.
        model.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String result = s.toString().replace(",", "");
                if (!s.toString().equals(result)) {
                    model.setText(result);
                    model.setSelection(result.length());
                    // alert the user
                    Toast.makeText(mainActivity,getString(R.string.mk_model_comma_err), Toast.LENGTH_SHORT).show();
                }
            }

        });

        if( (action.equals("del"))||(action.equals("edit"))) {
			addPhoto.setVisibility(View.INVISIBLE);
			tv_addPhoto.setVisibility(View.INVISIBLE);
			editPhoto.setVisibility(View.VISIBLE);
			editPhotoBackG.setVisibility(View.VISIBLE);
			// Reads one row in column order: row id, make, model, year, licence, VIN, insurance
			// number, notes and photo path; the mode assumes vehId matches a stored row.
			Cursor c = dbInter.getVehDetails(vehId);
			c.moveToFirst();
			rowid = c.getInt(0);
			make.setText(c.getString(1));
			model.setText(c.getString(2));
			year.setText(c.getString(3));
			lic.setText(c.getString(4));
			vin.setText(c.getString(5));
			insurance.setText(c.getString(6));
            notes.setText(c.getString(7));
			pic_path = c.getString(8);
			c.close();
			// A missing path shows the placeholder image, while a path that fails to decode keeps
			// the view's current image and only shows the load-error toast.
			if (pic_path != null && pic_path.length() > 0) {
				Bitmap temp = thumbnailBitmap(pic_path);
				if (temp != null)
					pic.setImageBitmap(temp);
				else
					Toast.makeText(mainActivity, getString(R.string.pic_err_load), Toast.LENGTH_SHORT).show();
			}
            else
                pic.setImageResource(R.drawable.no_image_sq);
			// Empty fields lose their hints so a locked, blank field shows nothing; all inputs and
			// the photo are disabled, the photo edit controls are hidden and the delete note
			// explains the screen.
			if(action.equals("del")){
				if(make.getText().toString().isEmpty())
					make.setHint("");
				if(model.getText().toString().isEmpty())
					model.setHint("");
				if(lic.getText().toString().isEmpty())
					lic.setHint("");
                make.setEnabled(false);
				make.setFocusable(false);
				model.setEnabled(false);
				model.setFocusable(false);
				lic.setEnabled(false);
				lic.setFocusable(false);
				year.setEnabled(false);
				year.setFocusable(false);
				vin.setEnabled(false);
				vin.setFocusable(false);
				insurance.setEnabled(false);
				insurance.setFocusable(false);
                notes.setEnabled(false);
                notes.setFocusable(false);
                pic.setEnabled(false);
                pic.setFocusable(false);
				editPhoto.setVisibility(View.INVISIBLE);
				editPhotoBackG.setVisibility(View.INVISIBLE);
                delNote.setText(getString(R.string.del_veh_note));
			}
		}
		// A photo picked before the recreation replaces the stored one and shows as after the pick.
		if(pic_file != null){
			pic_path = pic_file.getPath();
			Bitmap temp = thumbnailBitmap(pic_path);
			if(temp != null) {
				pic.setImageBitmap(temp);
				addPhoto.setVisibility(View.INVISIBLE);
				tv_addPhoto.setVisibility(View.INVISIBLE);
				editPhoto.setVisibility(View.VISIBLE);
				editPhotoBackG.setVisibility(View.VISIBLE);
			}
		}
        tv_showMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showMore==false) {
					rl_showMore.setVisibility(View.VISIBLE);
					tv_showMore.setText(getString(R.string.show_less));
					tv_showMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.grp_ind_minus, 0);
                    showMore = true;
                } else {
					rl_showMore.setVisibility(View.GONE);
					tv_showMore.setText(getString(R.string.show_more));
					tv_showMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.grp_ind, 0);
                    showMore = false;
				}
            }
        });

        // Opens the notes dialog when the field gains focus; the click listener below covers later
        // taps while it already holds focus, so the field itself is never typed into.
        notes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @SuppressLint("InflateParams")
			@Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    noteDialog(notes.getText().toString()).show();
                }
            }
        });

        notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteDialog(notes.getText().toString()).show();
            }
        });

        // Opens ReceiptView for the current path, whether it came from the database or the picker;
        // with no path the tap does nothing.
        pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pic_path != null && pic_path.length() > 0) {
                    Intent i = new Intent(mainActivity, ReceiptView.class);
                    i.putExtra(getString(R.string.BundleReceiptPath), pic_path);
                    mainActivity.startActivity(i);
                }
            }
        });

        // The three photo controls all launch the same image picker under request code 9, handled
        // in onActivityResult.
        addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 9);
            }
        });

        tv_addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 9);
            }
        });

        editPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 9);
            }
        });

	}

	@Override
	public void onStart() {
		super.onStart();
		MileageBuddyApplication application = (MileageBuddyApplication)mainActivity.getApplication();
		application.sendScreenName(getString(R.string.ETScGetReg));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.form_menu, menu);
		// Delete mode keeps the same save item and only swaps its icon, so onOptionsItemSelected
		// still routes it to saveData; Context.getDrawable(int) needs Lollipop, older devices take
		// the Resources call.
		if(action.equals("del")) {
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				menu.findItem(R.id.action_save).setIcon(getDrawable(R.drawable.ic_delete));
			} else {
				menu.findItem(R.id.action_save).setIcon(getResources().getDrawable(R.drawable.ic_delete));
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The up button goes through onBackPressed so it gets the same unsaved-input prompt as the
		// back key.
		if(id == android.R.id.home)
			onBackPressed();
		else if (id == R.id.action_save) {
			saveData();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The database path is not saved because onCreate reloads it; only a picked photo needs
	 * carrying, via pic_file.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(getString(R.string.BundleGRAction),action);
		outState.putString(getString(R.string.BundleGRVehId),vehId);
		if(pic_file != null){
			outState.putString(getString(R.string.BundlePhotoPath),pic_file.getPath());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Turns the picked content Uri into a file path through the MediaStore DATA column;
		// pic_path is assigned before the decode, and pic_file and the add/edit controls change
		// only when the thumbnail decodes.
		if(requestCode == 9 && resultCode == RESULT_OK){
	          if(data != null){
	        	  Uri selectedImage = data.getData();
		          String[] filePathColumn = {MediaStore.Images.Media.DATA};
		          Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		          cursor.moveToFirst();
		          int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		          pic_path = cursor.getString(columnIndex);
		          cursor.close();
		          Bitmap temp = thumbnailBitmap(pic_path);
		          if(temp != null) {
					  pic_file = new File(pic_path);
					  pic.setImageBitmap(temp);
					  addPhoto.setVisibility(View.INVISIBLE);
					  tv_addPhoto.setVisibility(View.INVISIBLE);
					  editPhoto.setVisibility(View.VISIBLE);
					  editPhotoBackG.setVisibility(View.VISIBLE);
				  } else
					  Toast.makeText(mainActivity,getString(R.string.pic_err_oom), Toast.LENGTH_SHORT).show();
	          }
	          else
	        	  Toast.makeText(mainActivity, getString(R.string.pic_err_load), Toast.LENGTH_SHORT).show();
        } else if(requestCode == 8 && resultCode == RESULT_OK){
			  ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			  String match = matches.get(0);
			  switch(requestCode){
				  case(8):{
					  ed_notes.setText(match);
					  break;
				  }
			  }
		  }
	}
	
	 /**
	  * Add and edit validate the input and then write; any other action deletes the loaded record.
	  * The screen stays open only when validation fails, and storeVehids runs on every call,
	  * failed validation included.
	  */
	 private void saveData(){
		 long err;
		 if( action.equals("add") || action.equals("edit") ){
			 String mk = make.getText().toString();
			 String mod = model.getText().toString();
			 String yr = year.getText().toString();
			 String lc = lic.getText().toString();
			 String viNo = vin.getText().toString();
			 String insNo = insurance.getText().toString();
             String note = notes.getText().toString();
			 // At least one of make and model is required; either one alone passes. The single &
			 // evaluates both checks.
			 if(mk.isEmpty() & mod.isEmpty()) 
				 Toast.makeText(mainActivity,getString(R.string.invalid_veh_msg1), Toast.LENGTH_LONG).show(); 
			 else{
				 // A double quote in make or model is rejected and the screen stays open.
				 if(mk.contains("\"") || mod.contains("\"")){
					 Toast.makeText(mainActivity,getString(R.string.invalid_double_quotes), Toast.LENGTH_LONG).show();
				 } else{
					 if(action.equals("add")){
						err = dbInter.addVeh(mk,mod,yr,lc,viNo,insNo, note, pic_path);
						// addVeh, updateVeh and deleteVeh signal failure with -1; on failure a
						// toast shows but the screen still closes below.
						if(err !=-1){
                            String vid = "";
                            if(!mk.isEmpty() && !mod.isEmpty())
                                vid = mk + " " + mod;
							Toast.makeText(mainActivity,getString(R.string.rec_added), Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(mainActivity,getString(R.string.rec_failed), Toast.LENGTH_LONG).show();
					 } else {
						 err = dbInter.updateVeh(rowid, mk, mod, yr, lc, viNo, insNo, note, pic_path, vehId);
						 if (err != -1) {
							 Toast.makeText(mainActivity, getString(R.string.rec_upd), Toast.LENGTH_LONG).show();
							 // When the edited record is the active vehicle, its display name is
							 // rebuilt from the new values: make "Honda" with an empty model gives
							 // "Honda", both filled give "Honda Civic".
							 if (spVehId.equals(vehId)) {
								 SharedPreferences SPObj = mainActivity.getSharedPreferences(getString(R.string.SPVehId), (MODE_PRIVATE));
								 SharedPreferences.Editor SPEditor = SPObj.edit();
								 SPEditor.putBoolean(getString(R.string.SPCRegIsSet), true);
								 String vid;
								 if (mk.isEmpty())
									 vid = mod;
								 else if (mod.isEmpty())
									 vid = mk;
								 else
									 vid = mk + " " + mod;
								 SPEditor.putString(getString(R.string.SPCVehId), vid);
								 SPEditor.apply();
							 }
						 } else
							 Toast.makeText(mainActivity, getString(R.string.rec_failed_upd), Toast.LENGTH_LONG).show();
					 }
					  // Hides the keyboard before finish; a failure here is only logged so finish
					  // still runs.
					  try{
					  	  InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					  	  imm.hideSoftInputFromWindow(make.getWindowToken(),0);
					  } catch(Exception e){
						    e.printStackTrace();
					  }
					  finish();
				  }
			 }
		 }
		 else{
			 err = dbInter.deleteVeh(rowid, vehId);
			 if(err != -1){
				 Toast.makeText(mainActivity, getString(R.string.rec_del), Toast.LENGTH_LONG).show();
				 // Deleting the active vehicle clears the registration flag and stores the
				 // no-active-vehicle message in place of its name.
				 if(spVehId.equals(vehId)){
			    	  SharedPreferences SPObj = mainActivity.getSharedPreferences(getString(R.string.SPVehId),(MODE_PRIVATE));
			    	  SharedPreferences.Editor SPEditor = SPObj.edit();
			    	  SPEditor.putBoolean(getString(R.string.SPCRegIsSet), false);
			    	  SPEditor.putString(getString(R.string.SPCVehId), getString(R.string.NoActVehMsg));
			    	  SPEditor.apply();
			     } 
			 }
			 else {
                 Toast.makeText(mainActivity, getString(R.string.rec_failed_del),
                                Toast.LENGTH_LONG).show();
             }
			 try{
			  	  InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			  	  imm.hideSoftInputFromWindow(make.getWindowToken(),0);
			  } catch(Exception e){
				    e.printStackTrace();
			  }
			 finish();
		 }
		 MainActivity.storeVehids();
	 }

    @SuppressLint("InflateParams")
    private AlertDialog noteDialog(String mainScreenText){
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(getString(R.string.notes_tv));
        View v;
        v = getLayoutInflater().inflate(R.layout.note_layout, null);
        builder.setView(v);
        ed_notes = (EditText)v.findViewById(R.id.EditTextNotes);
        ImageView ivMicNote = (ImageView)v.findViewById(R.id.imageViewMicNotes);
        ed_notes.setText(mainScreenText);
        ed_notes.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Scans from the end so deleting a newline never shifts characters not yet checked,
            // turning "a\nb" into "ab"; commas are then stripped through setText, whose repeat
            // pass finds nothing left to change.
            public void afterTextChanged(Editable s) {
                for(int i = s.length(); i > 0; i--){
                    CharSequence subs = s.subSequence(i-1,i);
                    if(subs.toString().equals("\n")) {
                        s.replace(i-1, i, "");
                        Toast.makeText(mainActivity, getString(R.string.comma_enter_err), Toast.LENGTH_SHORT).show();
                    }
                }
                String result = s.toString().replace(",", "");
                if (!s.toString().equals(result)) {
                    ed_notes.setText(result);
                    ed_notes.setSelection(result.length());
                    // alert the user
                    Toast.makeText(mainActivity,getString(R.string.comma_enter_err), Toast.LENGTH_SHORT).show();
                }
            }

        });
        // OK copies the dialog text back to the form's notes field; Cancel drops any edits.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notes.setText(ed_notes.getText().toString());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Launches free-form speech recognition under request code 8; if no recognizer can start,
        // for example an ActivityNotFoundException, a toast replaces it.
        ivMicNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vu) {
                try {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT,getString(R.string.spk_msg));
                    startActivityForResult(intent,8);
                } catch (Exception e) {
                    Toast.makeText(v.getContext(), getString(R.string.speech_err), Toast.LENGTH_LONG).show();
                }
            }
        });
        return builder.create();
    }

    /**
     * Returns a downsampled, EXIF-rotated bitmap of the file, or null after any exception or
     * out-of-memory error; every caller treats null as a failed load.
     */
    private Bitmap thumbnailBitmap(String path){
		Bitmap thumb = null;
		try{
			final int MAX = 150;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode fills outHeight and outWidth with the image's full size.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// inSampleSize scales both sides. A value of 4 decodes a 100x80 image as 25x20, one
			// sixteenth of the pixels; a larger image is sampled down to about MAX below.
			options.inSampleSize = 4;
			// For a 3000-wide, 4000-high photo, hfactor is ceil(4000/150) = 27 and wfactor is
			// ceil(3000/150) = 20, so the larger, 27, becomes inSampleSize and the longer side
			// lands near MAX.
			int hfactor = (int) Math.ceil(((float) options.outHeight)/((float) MAX));
			int wfactor = (int) Math.ceil(((float) options.outWidth)/((float) MAX));
			if((hfactor>1)||(wfactor>1)){
				if(hfactor>wfactor) options.inSampleSize = hfactor;
				else options.inSampleSize = wfactor;
			} else options.inSampleSize = 4;
			options.inDither = false;
			options.inPurgeable = true;
			options.inJustDecodeBounds = false;
			// The orientation tag picks a rotation of 90, 180 or 270 degrees; any other value
			// leaves the matrix as identity.
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Matrix matrix = new Matrix();
			if(orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
			else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
			else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
			Bitmap temp = BitmapFactory.decodeFile(path,options);
			// Copies the decoded bitmap through the matrix so the thumbnail is shown upright; a 90
			// or 270 degree turn swaps its width and height.
			thumb = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);
		} catch(Exception exception){
			exception.printStackTrace();
			thumb = null;
		} catch(OutOfMemoryError error){
			thumb = null;
		}
		return thumb;
	}

    /**
     * Only add mode with make or model typed prompts before leaving; edit and delete modes leave
     * at once, discarding edits.
     */
    @Override
    public void onBackPressed() {
        String mk, mod;
        mk = make.getText().toString();
        mod = model.getText().toString();
        if(action.equals("add") && (mk.isEmpty() == false || mod.isEmpty() == false)) {
            DialogFragment saveAlert = new SaveDialogFragment();
            FragmentManager fragManager = getSupportFragmentManager();
            FragmentTransaction fTransact = fragManager.beginTransaction();
            saveAlert.show(fTransact, "save alert");
        } else
            super.onBackPressed();
    }

    @SuppressLint("ValidFragment")
	public static class SaveDialogFragment extends DialogFragment{
        @SuppressLint("UseValueOf")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.exit));
            builder.setMessage(getString(R.string.save_and_exit));
            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((GetRegistration) getActivity()).saveData();
                }
            });
            builder.setNegativeButton(getString(R.string.no_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            builder.setNeutralButton(getString(R.string.cancel), null);
            return builder.create();
        }

    }

}
