/*
 * Keeps a watch-time budget for the plugin system. The remaining limit is held in seconds and
 * copied to Preferences. The slider value, in minutes, is copied to a common field. getArticles
 * creates one ExternalData on first use, registers it once, and then returns that same object on
 * every call. Tag 4 of that object shows the remaining whole minutes. When the slider moves, the
 * limit moves by the same number of minutes, so time already used stays subtracted.
 */
package com.cybetec.plugin;

import com.cybetec.NewManager;
import com.cybetec.Preferences;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.Utils;

import java.util.ArrayList;

public class GMPlugInVideoWatchLimit extends GMPlugIn {
	private int mWatchLimit;
	private int mSliderValue;
	
	private ExternalData data;

	/**
	 * Both values are restored from shared storage. The field value is cast to Integer, so it must
	 * hold one.
	 */
	public GMPlugInVideoWatchLimit() {
		mSliderValue = (Integer) FieldManager.getInstance()
				.getCommonField(FieldName.SLIDER_VALUE).getValue();
		mWatchLimit = Preferences.getInstance().getWatchLimit();
	}

	@Override
	public GetArticlesResult getArticles(final Article article) {
		GetArticlesResult result = new GetArticlesResult();
		result.datas = new ArrayList<>();
		
		if (data == null) {
			data = new ExternalData(BaseDataManager.getNextArticleId()) {
				protected String getExternalTagData(int id) {
					String dynamicText = null;
	
					// Only tag id 4 produces text; every other id gets null. Integer division
					// turns 150 seconds into "2".
					if (id == 4) {
						int time = mWatchLimit / 60;
						if (time < 0 || time > 1000)
							return null;
							
						dynamicText = String.valueOf(time);
					}
	
					return dynamicText;
				}
			};
			ExternalManagers.addExternalData(data);
		}

		result.datas.add(data);
		return result;
	}

	@Override
	public void sliderChanged(int value) {
		// The shared UI is refreshed only when the value really changes. Setting the current value
		// again does nothing.
		if (mSliderValue != value) {
			setSliderValue(value);
			NewManager.getInstance().getTemplateUIContainer().refreshAll();
		}
	}
	
	@Override
	public int getSliderValue() {
		return mSliderValue;
	}

	@Override
	public void setDefault(String param) {
		// Defaults apply only while the slider is still 0. The last ";" token wins, so "10;20;30"
		// gives 30, and an unparseable token gives 0.
		if (mSliderValue != 0) return;

		String[] values = param.split(";");
		if (values.length > 0) {
			String value = values[values.length - 1];
			setSliderValue(Utils.parseInteger(value, 0));
		}
	}

	private void setSliderValue(int value) {
		// keep the offset between the slider and the remaining minutes
		int deltaTime = mSliderValue - (mWatchLimit / 60);
		mSliderValue = value;
		mWatchLimit = (mSliderValue - deltaTime) * 60;
		if (mWatchLimit < 0) mWatchLimit = 0;

		FieldManager.getInstance().getCommonField(FieldName.SLIDER_VALUE).setValue(mSliderValue);
		Preferences.getInstance().setWatchLimit(mWatchLimit);
	}

	/**
	 * The result is clamped at zero and persisted on every call.
	 */
	public void decreaseWatchLimit(int sec) {
		mWatchLimit -= sec;
		if (mWatchLimit < 0) mWatchLimit = 0;
		Preferences.getInstance().setWatchLimit(mWatchLimit);
	}

	/**
	 * Sets the limit back to the full slider minutes, so slider 30 gives 1800 s. A slider of 0 or
	 * less leaves the limit unchanged.
	 */
	public void zeroWatchLimit() {
		if (mSliderValue > 0) {
			mWatchLimit = mSliderValue * 60;
			Preferences.getInstance().setWatchLimit(mWatchLimit);
		}
	}
}
