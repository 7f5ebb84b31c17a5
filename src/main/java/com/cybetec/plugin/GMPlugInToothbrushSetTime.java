/*
 * Base for reminder-time plugins. The constructor reads the label and command from tags 1 and 16
 * of the default article; when no time is stored, it seeds one from tag 8 and schedules the alarm.
 * action opens a 24-hour picker at the time shown, and onTimeSet stores 'hour:minute', refreshes
 * the page and updates the alarm. updateAlarm schedules a daily notification under the subclass's
 * alarm id when enabled, and cancels it otherwise.
 */
package com.cybetec.plugin;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Data;

public abstract class GMPlugInToothbrushSetTime extends GMPlugInToothbrushTime implements TimePickerDialog.OnTimeSetListener {
	private String mText;
	private String mCommand;
	
	public GMPlugInToothbrushSetTime() {
		// The constructor calls subclass overrides, so those overrides must not rely on subclass
		// fields, which are not yet initialized at this point.
		String time = getPrefTime();
		
		Data data = NewManager.getInstance().getTemplateModel().getDataByBaseId(getDefArticle());
		if(data != null) {
			mText = data.getTagValue(1);
			mCommand = data.getTagValue(16);
			if(time == null) {
				time = data.getTagValue(8);
				setPrefTime(time);
				updateAlarm();
			}
		}
	}

	protected abstract String getPrefTime();
	protected abstract void setPrefTime(String time);
	protected abstract String getDefArticle();
	protected abstract int getAlarmId();
	protected abstract boolean isNotifyEnabled();
	
	@Override
	protected Time getTime() {
		return new Time(getPrefTime());
    }

	@Override
	public void action(String articleId, String parameter, int link) {
		TimePickerDialog tpd = new TimePickerDialog(NewManager.getInstance().getContext(), 
				this, mTime.hours, mTime.minutes, true);
		tpd.show();
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		if(view.isShown()) {
			// Minutes are not zero-padded: 7:05 is stored as '7:5', which Time(String) still
			// parses.
			String s =  hour + ":" + minute;
			setPrefTime(s);
			NewManager.getInstance().getTemplateUIContainer().refreshNormalPage(TaskRunMode.BG);
			updateAlarm();
		}
	}

	void updateAlarm() {
		if(isNotifyEnabled()) {
	        Time t = new Time(getPrefTime());
			NewManager.getInstance().getContext().showEveryDayNotification(getAlarmId(), null, mText, mCommand, t.hours, t.minutes);
		} else {
			NewManager.getInstance().getContext().cancelEveryDayNotification(getAlarmId());
		}
    }
}
