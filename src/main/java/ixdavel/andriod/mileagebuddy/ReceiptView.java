/*
 * Shows a stored receipt photo, rotated to match the orientation recorded in its EXIF data, and
 * shows a delete button when the caller asks for one. The image path and the delete flag arrive as
 * intent extras. Confirming in the DeleteReceipt dialog sets an OK result whose path extra is
 * "delete" and finishes this activity. A caller that started it for a result receives the deletion
 * that way.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

public class ReceiptView extends FragmentActivity{

	Activity mainActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //no action bar        
		mainActivity = this;
		setContentView(R.layout.receipt_view);
		
		// The starting intent must carry extras; the path and the delete flag are read under keys
		// taken from string resources.
		Bundle b = getIntent().getExtras();
		String path = b.getString(getString(R.string.BundleReceiptPath));
		boolean showDel = b.getBoolean(getString(R.string.BundleReceiptShowDel));		
		
		ImageView iv_receipt_view = (ImageView) findViewById(R.id.imageViewReceiptView);
		ImageButton iv_delete = (ImageButton) findViewById(R.id.imageButtonDelete);
		
		// The delete button is made visible only when the flag is true; otherwise it keeps the
		// visibility that the layout gives it.
		if(showDel) {
			iv_delete.setVisibility(View.VISIBLE);
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes at a quarter of the width and height, so a 4000x3000 photo
        // becomes 1000x750 pixels and uses one sixteenth of the memory.
        options.inSampleSize = 4;
        options.inDither = false; 
        options.inPurgeable = true;
        
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	
			// The matrix stays the identity for normal or any other orientation value. Only the
			// three rotation tags turn the bitmap; for example, ROTATE_90 rotates the decoded
			// image by 90 degrees.
			Matrix matrix = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}
			
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			Bitmap receipt_image = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
							bitmap.getHeight(), matrix, true);
			iv_receipt_view.setImageBitmap(receipt_image);
			iv_receipt_view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iv_receipt_view.setAdjustViewBounds(true);			
		} catch (Exception exception) {
			exception.printStackTrace();
		}		
		
		iv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown through this activity's support fragment manager, so inside
				// DeleteReceipt getActivity returns this activity, which gets the result and is
				// finished.
				DialogFragment delReceipt = new DeleteReceipt();
				delReceipt.show(getSupportFragmentManager(), "del receipt");
			}
		});	
	}
	
	/**
	 * Finishes the activity that shows it and sets that activity's result.
	 */
	public static class DeleteReceipt extends DialogFragment {		
		
		@Override
		public Dialog onCreateDialog(Bundle b) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.del_receipt_title));
			builder.setIcon(R.drawable.ic_delete);
			builder.setMessage(getString(R.string.del_receipt_msg));
			builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.putExtra(getString(R.string.BundleReceiptPath), "delete");
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			});
			// Cancel passes a null listener, so it only dismisses the dialog and the receipt
			// stays.
			builder.setNegativeButton(getString(R.string.cancel), null);
			return (builder.create());
		}
	}
}
