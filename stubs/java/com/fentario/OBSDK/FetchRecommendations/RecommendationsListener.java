/* Stand-in for the recommendations SDK's RecommendationsListener: told on the main thread how a fetch ended. */
package com.fentario.OBSDK.FetchRecommendations;

import com.fentario.OBSDK.Entities.OBRecommendationsResponse;

public interface RecommendationsListener {

	void onOutbrainRecommendationsSuccess(OBRecommendationsResponse recommendations);

	void onOutbrainRecommendationsFailure(Exception ex);
}
