// Stand-in for Google Play Services ads (not its source): the banner ad size, a plain token.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
