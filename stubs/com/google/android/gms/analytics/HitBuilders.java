// Stand-in for Google Play Services analytics (not its source): builders for screen-view and event hits as plain maps.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
	public static class ScreenViewBuilder {
		private final Map<String, String> mHit = new LinkedHashMap<String, String>();

		public ScreenViewBuilder() {
			// Keys here are plain words such as type; the real HitBuilders use Measurement
			// Protocol parameters such as &t for the hit type.
			this.mHit.put("type", "screenview");
		}

		public ScreenViewBuilder setNewSession() {
			this.mHit.put("session", "start");
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(this.mHit);
		}
	}

	public static class EventBuilder {
		private final Map<String, String> mHit = new LinkedHashMap<String, String>();

		public EventBuilder() {
			this.mHit.put("type", "event");
		}

		public EventBuilder setCategory(final String pCategory) {
			this.mHit.put("category", pCategory);
			return this;
		}

		public EventBuilder setAction(final String pAction) {
			this.mHit.put("action", pAction);
			return this;
		}

		public EventBuilder setLabel(final String pLabel) {
			this.mHit.put("label", pLabel);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(this.mHit);
		}
	}
}
