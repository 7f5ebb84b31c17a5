/*
 * Toggle button for the end reminder, whose focused state mirrors the stored flag. action flips
 * the flag, refreshes the page in the background, and has the end-time plugin schedule or cancel
 * its daily notification to match.
 */
package com.cybetec.plugin;

import com.cybetec.NewManager;
import com.cybetec.Preferences;
import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;

public class GMPlugInToothbrushEndEnabled extends GMPlugIn {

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
		return Preferences.getInstance().isTBEndEnabled();
    }

	@Override
	public void action(String articleId, String parameter, int link) {
		boolean enabled = Preferences.getInstance().isTBEndEnabled();
		Preferences.getInstance().setTBEndEnabled(!enabled);
		NewManager.getInstance().getTemplateUIContainer().refreshNormalPage(TaskRunMode.BG);
		// The cast to the abstract base holds because GMPlugInToothbrushEndTime extends it.
		// updateAlarm must run after the flag is saved, since it reads that flag.
		GMPlugInToothbrushSetTime pi = (GMPlugInToothbrushSetTime) GMPlugIn.getPlugIn(GMPlugInToothbrushEndTime.class);
		pi.updateAlarm();
	}
}
