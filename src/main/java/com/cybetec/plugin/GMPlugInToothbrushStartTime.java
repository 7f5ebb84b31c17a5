package com.cybetec.plugin;

import com.cybetec.Preferences;

/**
 * The morning time setting; it uses the time of the "!Morning" article by default and alarm id 1.
 */
public class GMPlugInToothbrushStartTime extends GMPlugInToothbrushSetTime {
	@Override
	protected String getPrefTime() {
	    return Preferences.getInstance().getTBStartTime();
    }

	@Override
	protected void setPrefTime(String time) {
	    Preferences.getInstance().setTBStartTime(time);
    }

	@Override
	protected String getDefArticle() {
	    return "!Morning";
    }

	@Override
	protected int getAlarmId() {
		return 1;
    }

	@Override
	protected boolean isNotifyEnabled() {
	    return Preferences.getInstance().isTBStartEnabled();
    }
	
}
