package com.cybetec.plugin;

import com.cybetec.NewManager;
import com.cybetec.Preferences;
import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;

public class GMPlugInToothbrushStartEnabled extends GMPlugIn {

	@Override
	public GetArticlesResult getArticles(Article article) {
		return null;
	}

	@Override
	public boolean isDataPlugin() {
		return false;
    }

	@Override
	public boolean isButtonFocused(String articleId, String parameter) {
		return Preferences.getInstance().isTBStartEnabled();
    }

	/**
	 * Toggles the morning reminder, then redraws and reschedules the alarm to match the new
	 * setting.
	 */
	@Override
	public void action(String articleId, String parameter, int link) {
		boolean enabled = Preferences.getInstance().isTBStartEnabled();
		Preferences.getInstance().setTBStartEnabled(!enabled);
		NewManager.getInstance().getTemplateUIContainer().refreshNormalPage(TaskRunMode.BG);
		GMPlugInToothbrushSetTime pi = (GMPlugInToothbrushSetTime) GMPlugIn.getPlugIn(GMPlugInToothbrushStartTime.class);
		pi.updateAlarm();
	}
}
