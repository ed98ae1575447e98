/*
 * When it receives a broadcast, re-arms the trial alarm for a non-pro user who is still inside the
 * 15-day trial, or calls TrialExpired.disableAuto once the trial is over and auto-start is on. If
 * the auto-start preference is then set, it connects a Google API client. onConnected requests
 * activity-recognition updates to ActivityRecognizedService and then disconnects. The ctx and
 * mGoogleApiClient fields carry the context and client from onReceive to that callback.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.Builder;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.ActivityRecognition;

public class BootupReceiver extends BroadcastReceiver implements ConnectionCallbacks, OnConnectionFailedListener{

	GoogleApiClient mGoogleApiClient;
	private static int ACTIVITY_RECOGNITION_INTENT = 1414;
	Context ctx;
	private static int TRIAL_PERIOD_DAYS = 15;
	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;
		SharedPreferences spAuto = context.getSharedPreferences(context.getString(R.string.SPAuto),Context.MODE_PRIVATE);

		// Only users with a stored trial start date are checked; that date is written the first
		// time auto-start is enabled. The ">" here keeps the same boundary as the "<=" expiry test
		// in AutoStartSettings.
		if(!spAuto.getBoolean(ctx.getString(R.string.SPCPro), false) && spAuto.contains(ctx.getString(R.string.SPCFirstPopUpDate))){
			if(spAuto.getLong(ctx.getString(R.string.SPCFirstPopUpDate),System.currentTimeMillis())+
					(TRIAL_PERIOD_DAYS*24*60*60*1000) > System.currentTimeMillis()){
				DatabaseInterface dbInter = new DatabaseInterface(ctx);
				dbInter.setTrialAlarm();
			}else{
				if(spAuto.getBoolean(ctx.getString(R.string.SPCGPSAutoStart), false)){
					TrialExpired te = new TrialExpired(ctx);
					te.disableAuto();
				}
			}
		}


		// The preference is read again after the trial branch, so any change disableAuto makes to
		// this key is seen here.
		if(spAuto.getBoolean(ctx.getString(R.string.SPCGPSAutoStart), false)){
			Builder clientBuilder = new GoogleApiClient.Builder(context);
			clientBuilder.addConnectionCallbacks(this);
			clientBuilder.addOnConnectionFailedListener(this);
			clientBuilder.addApi(ActivityRecognition.API);
			mGoogleApiClient = clientBuilder.build();
			if(mGoogleApiClient != null)
				mGoogleApiClient.connect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {

		// Same request code and flags as AutoStartSettings, so its removeActivityUpdates call
		// matches this request.
		Intent intent = new Intent(ctx, ActivityRecognizedService.class);
		PendingIntent pendingIntent = PendingIntent.getService(ctx, ACTIVITY_RECOGNITION_INTENT,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient, 60000, pendingIntent);
		// The client is let go after the request; the updates go on through their pending intent.
		mGoogleApiClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

}
