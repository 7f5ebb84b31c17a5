/*
 * Base for plugins that show a time as separate digits. Each getArticles call refreshes mTime from
 * getTime and returns one external data item, created and registered once, whose tag values come
 * from getExternalTagData. Field ids 4 and 8 give the hour tens and ones, 10 and 9 the minutes,
 * and 13 and 27 the seconds; any other id gives '0'. Time holds hours, minutes and seconds and
 * measures forward distances within a 24-hour day.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;

import java.util.ArrayList;

public abstract class GMPlugInToothbrushTime extends GMPlugIn {
	private static final int MAX_DAY_SECONDS = 24 * 3600; 
	
	private ExternalData data;
	protected Time mTime;
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult result = new GetArticlesResult();
		result.datas = new ArrayList<Data>();
		
		mTime = getTime();
		
		if(data == null) {
			data = new ExternalData(BaseDataManager.getNextArticleId()) {
				@Override
				protected String getExternalTagData(int ffId) {
					// The call delegates to the outer plugin, so subclass overrides such as the
					// one adding field 26 take effect.
					return GMPlugInToothbrushTime.this.getExternalTagData(ffId);
				}
			};
			ExternalManagers.addExternalData(data);
		}
		result.datas.add(data);
	    return result;
	}

	protected String getExternalTagData(int ffId) {
		int value = 0;
		switch (ffId) {
			// For 9:05:37, fields 4 and 8 give 0 and 9, fields 10 and 9 give 0 and 5, and fields
			// 13 and 27 give 3 and 7.
			case 13: value = mTime.seconds/10; break;
			case 27: value = mTime.seconds%10; break;
			case 4: value = mTime.hours/10; break;
			case 8: value = mTime.hours%10; break;
			case 10: value = mTime.minutes/10; break;
			case 9: value = mTime.minutes%10; break;
		}
		return String.valueOf(value);
	}
	
	protected abstract Time getTime();
	
	class Time {
		int hours;
		int minutes;
		int seconds;
		
		/**
		 * Parses 'h:m' or 'h:m:s'. Any failure, including a null or one-part string, resets all
		 * three parts to 0.
		 */
		Time(String s) {
			try {
				String[] tokens = s.split(":");
				hours = Integer.parseInt(tokens[0]);
				minutes = Integer.parseInt(tokens[1]);
				if(tokens.length > 2)
					seconds = Integer.parseInt(tokens[2]);
			} catch (Exception e) {
				e.printStackTrace();
				hours = 0;
				minutes = 0;
				seconds = 0;
			}
		}
		
		public Time(int hours, int minutes, int seconds) {
			this.hours = hours;
			this.minutes = minutes;
			this.seconds = seconds;
		}

		/**
		 * 32400 gives 9:00:00, and 3725 gives 1:02:05.
		 */
		public Time(int totalSeconds) {
			hours = totalSeconds / 3600;
			minutes = (totalSeconds % 3600) / 60;
			seconds = (totalSeconds % 3600) % 60; 
		}

		int getSeconds() {
			return hours * 60 * 60 + minutes * 60 + this.seconds;
		}

		/**
		 * When the target is earlier than this time, it counts as the next day. From 23:00:00 to
		 * 01:00:00 gives 86400 - 82800 + 3600 = 7200.
		 */
		int getSecondsTo(Time t) {
			int from = this.getSeconds();
			int to = t.getSeconds();
			int res;
			if(to >= from) {
				// from <= to
				res = to - from;
			} else {
				// target is on the next day
				res = MAX_DAY_SECONDS - from + to;
			}
			return res;
		}
	}
	
}
