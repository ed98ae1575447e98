/*
 * Turns off automatic trip detection when a broadcast arrives and the stored pro flag is false.
 * disableAuto starts an asynchronous Play services connection, then right away clears the GPS
 * auto-start preference and posts a notice. Only when that connection succeeds does onConnected
 * remove the activity recognition updates. ctx, set on each broadcast, is shared by all these
 * steps.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

public class TrialExpired extends BroadcastReceiver implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    GoogleApiClient mGoogleApiClient;
    /**
     * Fixed notification id, so a repeated notice replaces the earlier one instead of stacking.
     */
    private final int trialExpNoti=1;
    Context ctx;
    /**
     * Request code of the activity recognition PendingIntent. Removal matches only an equal
     * PendingIntent, so it must be the code used when updates were requested.
     */
    private static int ACTIVITY_RECOGNITION_INTENT=1414;

    public TrialExpired(Context context){
        ctx=context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored again because the system creates receivers through the no-argument constructor,
        // which leaves ctx null until this point.
        ctx=context;
        SharedPreferences spAuto=context.getSharedPreferences(context.getString(R.string.SPAuto), Context.MODE_PRIVATE);
        // A missing flag reads as false, so auto mode is then disabled.
        boolean isPro=spAuto.getBoolean(ctx.getString(R.string.SPCPro), false);
        if(!isPro){//trial expired->disable auto
            disableAuto();
        }
    }

    public void disableAuto(){
        SharedPreferences spAuto=ctx.getSharedPreferences(ctx.getString(R.string.SPAuto), Context.MODE_PRIVATE);
        GoogleApiClient.Builder clientBuilder=new GoogleApiClient.Builder(ctx);
        clientBuilder.addConnectionCallbacks(this);
        clientBuilder.addOnConnectionFailedListener(this);
        clientBuilder.addApi(ActivityRecognition.API);
        mGoogleApiClient = clientBuilder.build();
        if(!(mGoogleApiClient==null)){
            // connect returns at once, so the preference write and the notification below run
            // before onConnected removes the updates.
            mGoogleApiClient.connect();
        }
        SharedPreferences.Editor spAutoEdit=spAuto.edit();
        spAutoEdit.putBoolean(ctx.getString(R.string.SPCGPSAutoStart), false);
        // apply writes in the background without blocking the receiver.
        spAutoEdit.apply();
        createTrialExpNoti();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Intent intent=new Intent(ctx, ActivityRecognizedService.class);
        // Built with the same target and request code so it equals the registered one;
        // FLAG_UPDATE_CURRENT returns that existing intent rather than making a distinct one.
        PendingIntent pendingIntent=PendingIntent.getService(ctx,
                ACTIVITY_RECOGNITION_INTENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, pendingIntent);
    }
    @Override
    public void onConnectionFailed(ConnectionResult result) {}
    @Override
    public void onConnectionSuspended(int cause){}

    private void createTrialExpNoti(){
        Intent intent=new Intent(ctx, MainActivity.class);
        // Tapping opens MainActivity. FLAG_ONE_SHOT lets the intent fire only once, and
        // setAutoCancel removes the notice on tap.
        PendingIntent pIntent=PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder nb=new NotificationCompat.Builder(ctx);
        NotificationManager mNotificationManager=(NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nb.setSmallIcon(R.drawable.ic_trip_noti);
        nb.setContentIntent(pIntent);
        nb.setContentTitle(ctx.getString(R.string.trial_period_exp));
        nb.setContentText(ctx.getString(R.string.trial_period_up_noti));
        nb.setAutoCancel(true);
        Bitmap bm=BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher);
        nb.setLargeIcon(bm);
        mNotificationManager.notify(this.trialExpNoti, nb.build());
    }

    public TrialExpired(){
        // no-argument constructor, needed for the system to instantiate the receiver
    }
}
