// Stand-in for Google Play Services analytics (not its source): hands out trackers that only log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(final Context pContext) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker newTracker(final String pTrackingId) {
		return new Tracker(pTrackingId);
	}
}
