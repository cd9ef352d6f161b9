// Stand-in for Google Play Services ads (not its source): a View that shows nothing and loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private String mAdUnitId;
	private AdSize mAdSize;

	public AdView(final Context pContext) {
		super(pContext);
	}

	public void setAdUnitId(final String pAdUnitId) {
		this.mAdUnitId = pAdUnitId;
	}

	public void setAdSize(final AdSize pAdSize) {
		this.mAdSize = pAdSize;
	}

	public void loadAd(final AdRequest pAdRequest) {
	}
}
