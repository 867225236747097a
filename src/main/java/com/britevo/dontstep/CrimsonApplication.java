/*
 * Builds the analytics tracker lazily on the first screen view and reuses it for every later one,
 * so each activity only passes a screen name.
 */
package com.britevo.dontstep;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application. Its activities hand it their screen names, which it sends as screen
 * views through one analytics tracker.
 */
public class CrimsonApplication extends Application {

	private static final String TRACKING_ID = "UA-XXXXXXXX-X";

	private Tracker tracker;

	public void sendScreenView(String screenName) {
		if (tracker == null)
			tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		// The name stays set on the tracker, so every hit sent carries the last name given.
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
