/*
 * Shows the time left until the next enabled reminder, with a refresh time of 5000. Start and end
 * times are both measured forward from now, wrapping past midnight, and the nearer one is used
 * when both are enabled.
 */
package com.cybetec.plugin;

import com.cybetec.Preferences;

import java.util.Calendar;

public class GMPlugInToothbrushRemainingTime extends GMPlugInToothbrushTime {

	@Override
	protected com.cybetec.plugin.GMPlugInToothbrushTime.Time getTime() {
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int seconds;
		
		Time now = new Time(hour, minute, second);
		Time toStart = new Time(Preferences.getInstance().getTBStartTime());
        int toStartSec = now.getSecondsTo(toStart);
        Time toEnd = new Time(Preferences.getInstance().getTBEndTime());
        int toEndSec = now.getSecondsTo(toEnd);
		
        // If start is disabled, the end time is used even when end is also disabled; field 26 then
        // reports '2'. At 22:00 with start 07:00 and end 21:00, start is 32400 s away and end
        // 82800 s, so 9:00:00 is shown.
        if(!Preferences.getInstance().isTBStartEnabled()) {
        	seconds = toEndSec;
        } else {
        	if(!Preferences.getInstance().isTBEndEnabled()) {
        		seconds = toStartSec;
            } else {
            	seconds = Math.min(toStartSec, toEndSec);
            }
        }
		
	    return new Time(seconds);
    }

	@Override
	public int getRefreshTime() {
	    return 5000;
    }

	@Override
	protected String getExternalTagData(int ffId) {
		if(ffId == 26) {
			final boolean disabled = (!Preferences.getInstance().isTBStartEnabled()) && (!Preferences.getInstance().isTBEndEnabled());
			// Gives '2' when both reminders are off and '1' otherwise; other ids fall back to the
			// digit fields.
			return disabled ? "2" : "1";
		}
		return super.getExternalTagData(ffId);
	}
	
}
