/*
 * Keeps app-wide state that lasts as long as the process, as public mutable fields that activities
 * share through the application object, including the in-app billing helper and purchase state.
 * Also sends analytics hits: events, screen views and exception descriptions. Each send method
 * gets a new tracker for the same property id and sets the analytics logger to verbose before
 * sending. The send methods are synchronized on this application object, so concurrent callers
 * send one hit at a time.
 */
package ixdavel.andriod.mileagebuddy;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import ixdavel.andriod.mileagebuddy.util.IabHelper;

public class MileageBuddyApplication extends Application {

    public boolean asrTripInProgress = false;
    public long lastASRCall = 0L;
    public String last70 = "";
    public ArrayList<String> lastHighs = new ArrayList<String>();
    public IabHelper mHelper;
    public IabHelper.OnIabPurchaseFinishedListener purFinishedListener;
    public boolean proPurchaseMade = false;
    public String proPrice;
    private static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X"; //Google Analytics property id
    
	/**
	 * Builds a single event hit from the given category and action and sends it through a tracker
	 * made for this call.
	 */
	synchronized void sendEvent(String category, String action) {
		GoogleAnalytics analytics = GoogleAnalytics. getInstance(this);
		analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);			
		Tracker t = analytics.newTracker(GA_PROPERTY_ID);
		HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder();			
		eb.setCategory(category);
		eb.setAction(action);
		t.send(eb.build()); 		 
	}
	
	synchronized void sendScreenName(String screenName) {
		GoogleAnalytics analytics = GoogleAnalytics. getInstance(this);
		analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);					
		Tracker t = analytics.newTracker(GA_PROPERTY_ID);
		t.setScreenName(screenName);
		t.send(new HitBuilders.ScreenViewBuilder().build());							
	}	
	
	synchronized void sendException(String exceptionDesc) {
		GoogleAnalytics analytics = GoogleAnalytics. getInstance(this);
		analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);					
		HitBuilders.ExceptionBuilder eb = new HitBuilders.ExceptionBuilder();
		eb.setDescription(exceptionDesc);
		Tracker t = analytics.newTracker(GA_PROPERTY_ID);
		t.send(eb.build()); 					
	}
}
