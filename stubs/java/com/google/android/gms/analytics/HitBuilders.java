/* Stand-in for Google Analytics' HitBuilders: build hits as parameter maps (measurement protocol names). */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

	private HitBuilders() {
	}

	public static final class ScreenViewBuilder {

		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<>();
			hit.put("&t", "screenview");
			return hit;
		}
	}

	public static final class EventBuilder {

		private final Map<String, String> mParams = new HashMap<>();

		public EventBuilder setCategory(String category) {
			mParams.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mParams.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			mParams.put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			mParams.put("&ev", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<>(mParams);
			hit.put("&t", "event");
			return hit;
		}
	}
}
