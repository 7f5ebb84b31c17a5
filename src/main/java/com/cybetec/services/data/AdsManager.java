/*
 * Preloads a batch of ad banners off-screen and reports once every ad in the batch has either
 * loaded or failed. fetchData replaces any running AdsLoader with a new one. For each ad, that
 * loader attaches an invisible AdView to the shared template container, falls back to a second ad
 * size on no-fill, and hands loaded banners to NewManager. A pending-ad counter inside the loader
 * decides when the batch is done.
 */
package com.cybetec.services.data;

import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.CompleteListener;
import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.model.LoadAd;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class AdsManager extends BaseDataManager {
	
	/**
	 * Matched against request.methodId; only requests carrying this id start a load, and all
	 * others are ignored.
	 */
	public static int FETCH_ADS;
	
	private AdsLoader mLoader;

	/**
	 * Keeps the model for later use but contributes no data items of its own, hence the null
	 * return.
	 */
	@Override
	protected List<Data> updateEditionModel(EditionModel model) {
		mModel = model;
		return null;
	}
	
	@Override
	protected void fetchData(ExternalManagers.FetchRequest request, ExternalManagers.FetchListener listener) {
		if (request.methodId == FETCH_ADS) {
			// Only one batch runs at a time: the previous loader is canceled first, which reports
			// false to its listener.
			cancel();
			mLoader = new AdsLoader();
			// args[0] must hold the list of ads to load; the cast is unchecked.
			List<LoadAd> ads = (List<LoadAd>) request.args[0];
			mLoader.start(ads, listener);
		}
	}
	
	@Override
	public void clearCache() {
	}
	
	public void cancel() {
		if (mLoader != null) {
			// The field is cleared before the old loader reports, so a listener reacting to the
			// cancel sees no running loader.
			AdsLoader copy = mLoader;
			mLoader = null;
			copy.cancel();
		}
	}

	private class AdsLoader {
		private ExternalManagers.FetchListener mListener;
		/**
		 * Number of ads still pending; each ad decrements it exactly once, whether it loads,
		 * fails, or goes through its second size.
		 */
		private int mCounter;
		private boolean mWasAdsLoaded;
		private boolean mIsCanceled;
		
		public void start(List<LoadAd> ads, ExternalManagers.FetchListener listener) {
			LogSystem.d("AdsLoader load " + ads);
			mListener = listener;
			// Set before any load is requested, so no completion can see a partly initialised
			// count.
			mCounter = ads.size();
			for (final LoadAd ad : ads) {
				loadAd(ad, true, new CompleteListener() {
					@Override
					public void complete() {
						mCounter--;
						if (mCounter == 0) {
							LogSystem.d("AdsLoader on finished " + mWasAdsLoaded);
							onFinished();
						}
					}
				});
			}
		}
		
		private void loadAd(final LoadAd ad, final boolean firstSize, final CompleteListener listener) {
			final NewManager manager = NewManager.getInstance();
			final FrameLayout container = manager.getTemplateUIContainer();
			final String key = ad.getKey();
			// Tells the two sizes apart: key "a" gives "atrue" for the first size and "afalse" for
			// the fallback.
			final String bannerKey = ad.getKey() + firstSize;
			final AdView view = new AdView(container.getContext());
			view.setAdUnitId(ad.adId);
			view.setAdSize(firstSize ? ad.firstAdSize : ad.secondAdSize);
			view.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					container.removeView(view);
					// Only a no-fill error tries the second size or marks the ad bad; any other
					// error just counts the ad as done.
					if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
						if (firstSize && ad.secondAdSize != null) {
							// Reuses the same listener and returns, so this ad is counted once,
							// when the fallback attempt ends.
							loadAd(ad, false, listener);
							return;
						} else {
							manager.addBadAd(key);
						}
					}
					listener.complete();
				}
				
				@Override
				public void onAdLoaded() {
					// The view was parked in the container only while loading; it is detached
					// before being handed over as a banner.
					container.removeView(view);
					manager.addGoodAd(key);
					view.setVisibility(View.VISIBLE);
					manager.putBanner(bannerKey, view);
					mWasAdsLoaded = true;
					listener.complete();
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			view.loadAd(adRequest);
			// Attached invisibly so the view can load inside the layout without being seen.
			view.setVisibility(View.INVISIBLE);
			container.addView(view);
		}
		
		private void onFinished() {
			// A canceled loader has already reported false; skipping here also stops it from
			// clearing the mLoader field that now belongs to its replacement.
			if (!mIsCanceled) {
				mLoader = null;
				if (mListener != this) {
					mListener.onFetchFinished(mWasAdsLoaded);
				}
			}
		}
		
		public void cancel() {
			mIsCanceled = true;
			mLoader = null;
			if (mListener != this) {
				mListener.onFetchFinished(false);
			}
		}
	}
	
}
