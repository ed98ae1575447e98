/*
 * Shows a full-screen help layout and closes when tapped; the description and the dismiss hint
 * both use a font loaded from the app's assets folder.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainScreenHelp extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen_help);
		
		RelativeLayout layoutHelp = (RelativeLayout) findViewById(R.id.layoutHelpMainScreen);
		TextView tv_help_veh = (TextView) findViewById(R.id.textViewHelpDesc);		
		TextView tv_tap_to_dismiss = (TextView) findViewById(R.id.textViewTapToDismissSetVeh);		
		
		Typeface tf_help_font = Typeface.createFromAsset(getAssets(), "fonts/HelpFont.ttf");
		tv_help_veh.setTypeface(tf_help_font);
		tv_tap_to_dismiss.setTypeface(tf_help_font);
						
		// A tap anywhere on the root layout finishes the activity, returning to whichever screen
		// started it.
		layoutHelp.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();				
			}			
		});
	}
}
