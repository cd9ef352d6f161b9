// Stand-in for Google Play Services analytics (not its source): keeps the screen name and logs each hit with android.util.Log; nothing is sent.
package com.google.android.gms.analytics;

import java.util.Map;

import android.util.Log;

public class Tracker {
	public static final String TAG = "Tracker";

	private final String mTrackingId;
	private String mScreenName;

	Tracker(final String pTrackingId) {
		this.mTrackingId = pTrackingId;
	}

	public void setScreenName(final String pScreenName) {
		this.mScreenName = pScreenName;
	}

	public void send(final Map<String, String> pHit) {
		Log.i(TAG, "hit " + this.mTrackingId + " screen=" + this.mScreenName + " " + pHit);
	}
}
