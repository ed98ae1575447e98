/*
 * Builds one of four alert dialogs, chosen by the type string. "Connect GPS" opens the location
 * settings, "Auto Start First Pop Up" is a message with OK, and "Trial Period Up" offers a button
 * that opens a "Go Pro" instance of this same dialog. "Go Pro" shows the in-app purchase layout,
 * whose button starts the purchase flow through the application's helper. Title, message and type
 * come from the three-argument constructor and are kept in fields.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class BuyProVersionDialog extends DialogFragment{
	
	Activity mainActivity;
	String title = null;
	String message = null;
	String type = null; 

	/**
	 * Leaves all three fields null. onCreateDialog calls type.equals, so type must be set before
	 * the dialog is created.
	 */
	public BuyProVersionDialog(){
		
	}
	
	public BuyProVersionDialog(String type, String title, String message){
		this.title = title;
		this.message = message;
		this.type  = type;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle bun) {
		mainActivity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		// A type matching none of the four strings gets a builder with nothing set, so an empty
		// dialog is shown.
		if(type.equals("Connect GPS")){
			builder.setTitle(title);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setMessage(message);
	
			builder.setPositiveButton(getString(R.string.enable_location), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			});
			
			builder.setNegativeButton(getString(R.string.cancel), null);
		}else if(type.equals("Auto Start First Pop Up")){
			builder.setTitle(title);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setMessage(message);
			builder.setNegativeButton(getString(R.string.ok), null);
		}else if(type.equals("Trial Period Up")){
			builder.setTitle(title);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.go_pro_btn), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
						String type = "Go Pro";
						// The "Go Pro" branch uses only its layout, so empty title and message are
						// enough.
						DialogFragment newAlert = new BuyProVersionDialog(type, "","");
						newAlert.show(getFragmentManager(),type);
				}
			});
			builder.setNegativeButton(getString(R.string.cancel),null);
		}else if(type.equals("Go Pro")){
			View v = LayoutInflater.from(mainActivity).inflate(R.layout.in_app_dialog, null);
			final Button gp_btn = (Button)v.findViewById(R.id.buttonBuy);
			// When a purchase is already recorded the button shows that text and is disabled;
			// otherwise its label is the price held by the application.
			if(((MileageBuddyApplication)mainActivity.getApplication()).proPurchaseMade){
				gp_btn.setText(mainActivity.getString(R.string.go_pro_made));
				gp_btn.setEnabled(false);
			}
			else{
				gp_btn.setText(((MileageBuddyApplication)mainActivity.getApplication()).proPrice);
				gp_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The purchase flow starts with request code 10. If the helper throws
						// IllegalStateException, a toast is shown and flagEndAsync ends the
						// helper's async operation. The dialog is dismissed in either case.
						try{
							((MileageBuddyApplication)mainActivity.getApplication()).mHelper.launchPurchaseFlow(mainActivity,
									getString(R.string.prod_id), 10, ((MileageBuddyApplication)mainActivity.getApplication()).purFinishedListener);
							((MileageBuddyApplication)mainActivity.getApplication()).sendEvent(getString(R.string.event_pur_made), getString(R.string.event_click));
						}catch(IllegalStateException e){
							Toast.makeText(mainActivity, getString(R.string.pur_err), Toast.LENGTH_LONG).show();
							((MileageBuddyApplication)mainActivity.getApplication()).mHelper.flagEndAsync();
						}
						dismiss();
					}
				});
			}
			builder.setView(v);
		}
		
		return builder.create();
	}

}
