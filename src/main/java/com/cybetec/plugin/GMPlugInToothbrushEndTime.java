/*
 * Binds the shared set-time logic to the end settings: the stored end time, default article
 * '!Evening', notification id 2, and the end-enabled flag.
 */
package com.cybetec.plugin;

import com.cybetec.Preferences;

public class GMPlugInToothbrushEndTime extends GMPlugInToothbrushSetTime {

	@Override
	protected String getPrefTime() {
	    return Preferences.getInstance().getTBEndTime();
    }

	@Override
	protected void setPrefTime(String time) {
	    Preferences.getInstance().setTBEndTime(time);
    }

	@Override
	protected String getDefArticle() {
	    return "!Evening";
    }

	@Override
	protected int getAlarmId() {
		// Differs from the start plugin's id 1, so each reminder is scheduled and cancelled on its
		// own.
		return 2;
    }

	@Override
	protected boolean isNotifyEnabled() {
		return Preferences.getInstance().isTBEndEnabled();
    }
}
