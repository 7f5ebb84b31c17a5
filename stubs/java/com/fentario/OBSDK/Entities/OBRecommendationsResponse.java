/* Stand-in for the recommendations SDK's OBRecommendationsResponse: the recommended documents of one answer and its settings. */
package com.fentario.OBSDK.Entities;

import java.util.ArrayList;

public class OBRecommendationsResponse extends OBBaseEntity {

	private final ArrayList<OBRecommendation> recommendations;
	private final Settings settings;

	public OBRecommendationsResponse(ArrayList<OBRecommendation> recommendations, Settings settings) {
		this.recommendations = recommendations;
		this.settings = settings;
	}

	public ArrayList<OBRecommendation> getAll() {
		return recommendations;
	}

	public OBRecommendation get(int index) {
		return recommendations.get(index);
	}

	public Settings getSettings() {
		return settings;
	}

	public static class Settings {

		private final boolean apv;

		public Settings(boolean apv) {
			this.apv = apv;
		}

		/** Whether this page view showed paid recommendations (the server's "apv"). */
		public boolean getApv() {
			return apv;
		}
	}
}
