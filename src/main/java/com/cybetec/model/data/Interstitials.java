/*
 * Decides when to show the template's interstitials. update reads the Interstitials section into
 * Interstitial records. The page code then reports launches, clicks and page changes; each of
 * these bumps the counters of matching records and may return one due record to show.
 * onInterstitialClosed restarts the counter of a shown ad or page. Counters are read from
 * preferences on first use and written back on every change. All public methods are synchronized
 * on the instance, so events from several threads change the counters one at a time.
 */
package com.cybetec.model.data;

import com.cybetec.LogSystem;
import com.cybetec.Preferences;
import com.cybetec.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Interstitials of the template, read from the Interstitials section:
 *
 * <pre>
 * &lt;Interstitials&gt;
 *   &lt;Interstitial ID="1" Event="0" Count="3" AdStyle="2"/&gt;
 *   &lt;Interstitial ID="2" Event="1" Count="5" Page="40" Pages="1;7" Collections="news"/&gt;
 *   &lt;Interstitial ID="3" Event="2" Count="10" Notification="!N1"/&gt;
 * &lt;/Interstitials&gt;
 * </pre>
 *
 * Event: 0 launch (the edition's first page is opened), 1 click (a page is opened by the user),
 * 2 page change (a page is opened or navigated back to). An interstitial is due on every Count-th
 * event that matches its Pages (page ids) and Collections filters (empty = any). What is shown is
 * the AdStyle id (an interstitial ad), else the Page id (an interstitial page; after a click only
 * dialog pages), else the Notification base article id (a local notification: tag 3 title,
 * tag 4 message, tag 9 delay in seconds). The counters are kept in the preferences, so they go on
 * across launches. Pages that are themselves interstitial pages count as no event.
 */
public class Interstitials {

	public static final int EVENT_LAUNCH = 0;
	public static final int EVENT_CLICK = 1;
	public static final int EVENT_PAGE_CHANGE = 2;

	private static final String TAG_INTERSTITIALS = "Interstitials"; //$NON-NLS-1$
	private static final String TAG_INTERSTITIAL = "Interstitial"; //$NON-NLS-1$
	private static final String KEY_COUNTER = "counter"; //$NON-NLS-1$

	public static class Interstitial {
		public int id;
		public int event;
		/** Shown on every count-th event */
		public int count;
		public AdStyle adStyle;
		public int pageId;
		public String notificationArticle;
		/** Page ids whose events are counted; empty means all pages */
		public final Set<Integer> pages = new HashSet<Integer>();
		/** Collections whose opens are counted; empty means all */
		public final Set<String> collections = new HashSet<String>();

		/**
		 * -1 means not yet read from preferences; getCounter loads the value on first use.
		 */
		private int mCounter = -1;
		/**
		 * Preferences key of this record's counter, made of the model id and the interstitial id,
		 * so the same id in another edition counts separately.
		 */
		private String mPrefsName;

		private boolean matches(int event, int pageId, String collection) {
			if (this.event != event) return false;
			if (!pages.isEmpty() && !pages.contains(pageId)) return false;
			// Collection names are compared lowercased with a fixed locale, as they were stored. A
			// null collection never passes a non-empty filter, so onLaunch and onPageChanged,
			// which pass null, skip records that have Collections.
			return collections.isEmpty()
					|| (collection != null && collections.contains(collection.toLowerCase(Locale.US)));
		}

		private int getCounter() {
			if (mCounter < 0) {
				mCounter = 0;
				String json = Preferences.getInstance().getInterstitial(mPrefsName);
				if (json != null) {
					try {
						// A stored value that is not valid JSON leaves the counter at 0, and the
						// next setCounter overwrites it.
						mCounter = new JSONObject(json).optInt(KEY_COUNTER, 0);
					} catch (JSONException e) {
						LogSystem.e("Interstitial " + id + ": bad saved state " + json);
					}
				}
			}
			return mCounter;
		}

		private void setCounter(int counter) {
			mCounter = counter;
			try {
				JSONObject json = new JSONObject();
				json.put(KEY_COUNTER, counter);
				Preferences.getInstance().setInterstitial(mPrefsName, json.toString());
			} catch (JSONException e) {
				LogSystem.e("Interstitial " + id + ": " + e.getMessage());
			}
		}

		private boolean isDue() {
			// Example: with count 3 the record is due once three matching events have been
			// counted, and it stays due until its counter is set back.
			return getCounter() >= count;
		}
	}

	private final List<Interstitial> mInterstitials = new ArrayList<Interstitial>();
	/** Interstitials shown and not closed yet */
	private final List<Interstitial> mOpened = new ArrayList<Interstitial>();
	/**
	 * Page ids used as interstitial pages. Events on these pages are not counted, so showing one
	 * does not feed the counters.
	 */
	private final Set<Integer> mInterstitialPages = new HashSet<Integer>();
	private EditionModel mModel;

	/**
	 * Reads the Interstitials section; the parser must be on its start tag and is left on its end
	 * tag. Ad styles are resolved against the model, so AdStyles must come before this section.
	 */
	public synchronized void update(XmlPullParser parser, EditionModel model) throws XmlPullParserException, IOException {
		mModel = model;
		mInterstitials.clear();
		// Everything is cleared before the tag check, so a parser that is not on the section
		// leaves no interstitials.
		mOpened.clear();
		mInterstitialPages.clear();
		if (parser.getEventType() != XmlPullParser.START_TAG || !TAG_INTERSTITIALS.equals(parser.getName())) return;

		int eventType = parser.nextTag();
		while (eventType != XmlPullParser.END_TAG || !TAG_INTERSTITIALS.equals(parser.getName())) {
			if (eventType == XmlPullParser.START_TAG && TAG_INTERSTITIAL.equals(parser.getName())) {
				Interstitial item = new Interstitial();
				// An ID missing from the tag defaults to the record's position in the list.
				item.id = Utils.parseInteger(parser, "ID", mInterstitials.size()); //$NON-NLS-1$
				item.event = Utils.parseInteger(parser, "Event", EVENT_LAUNCH); //$NON-NLS-1$
				// A count below 1 is raised to 1, so such a record is due on every matching event.
				item.count = Math.max(1, Utils.parseInteger(parser, "Count", 1)); //$NON-NLS-1$
				int adStyleId = Utils.parseInteger(parser, "AdStyle", -1); //$NON-NLS-1$
				if (adStyleId != -1) {
					item.adStyle = model.findAdStyleById(adStyleId);
				}
				item.pageId = Utils.parseInteger(parser, "Page", -1); //$NON-NLS-1$
				item.notificationArticle = Utils.parseString(parser, "Notification", null); //$NON-NLS-1$
				int[] pages = Utils.parseIntegerArray(parser, "Pages", ";"); //$NON-NLS-1$ //$NON-NLS-2$
				if (pages != null) {
					for (int page : pages) {
						item.pages.add(page);
					}
				}
				String collections = Utils.parseString(parser, "Collections", null); //$NON-NLS-1$
				if (collections != null) {
					for (String collection : collections.split(";")) { //$NON-NLS-1$
						if (collection.length() > 0) {
							item.collections.add(collection.toLowerCase(Locale.US));
						}
					}
				}
				item.mPrefsName = model.id + "_" + item.id; //$NON-NLS-1$
				// one with nothing to show is left out
				if (item.adStyle != null || item.pageId > 0 || item.notificationArticle != null) {
					mInterstitials.add(item);
					if (item.pageId > 0) {
						mInterstitialPages.add(item.pageId);
					}
				}
			}
			// nextTag skips whitespace between tags and moves past each Interstitial's end tag.
			// The loop ends on the section's end tag and leaves the parser there.
			eventType = parser.nextTag();
		}
	}

	/**
	 * The edition opens its first page.
	 *
	 * @return the interstitial to show now, or null
	 */
	public synchronized Interstitial onLaunch(int pageId) {
		return onEvent(EVENT_LAUNCH, pageId, null);
	}

	/**
	 * A page was navigated back to: counts as a page change; a due interstitial is shown on the next
	 * click.
	 */
	public synchronized void onPageChanged(int pageId) {
		// This only counts; a page-change record that becomes due here is returned by the
		// page-change part of the next newClick.
		if (mInterstitialPages.contains(pageId)) return;
		for (Interstitial item : mInterstitials) {
			if (item.matches(EVENT_PAGE_CHANGE, pageId, null)) {
				item.setCounter(item.getCounter() + 1);
			}
		}
	}

	/**
	 * A page was opened: counts as a click and as a page change.
	 *
	 * @return the interstitial to show now, or null
	 */
	public synchronized Interstitial newClick(int pageId, String collection) {
		// Both events are counted for every open, and a due click record wins over a due
		// page-change record.
		Interstitial result = onEvent(EVENT_CLICK, pageId, collection);
		Interstitial change = onEvent(EVENT_PAGE_CHANGE, pageId, collection);
		return result != null ? result : change;
	}

	/**
	 * An interstitial ad (by its ad style id) or page (by its page id) was closed; counting for it
	 * starts again from here. Other ids are ignored.
	 */
	public synchronized void onInterstitialClosed(int id) {
		// The loop walks backwards so removing an entry does not skip the next one; every open
		// record for the id is restarted.
		for (int i = mOpened.size() - 1; i >= 0; i--) {
			Interstitial item = mOpened.get(i);
			// An ad is matched by its ad style id, and a page only when it has no ad style, so a
			// record with both is closed by its ad style id.
			if ((item.adStyle != null && item.adStyle.id == id) || (item.adStyle == null && item.pageId == id)) {
				mOpened.remove(i);
				item.setCounter(0);
			}
		}
	}

	/**
	 * Counts the event for every matching interstitial and returns the first due one (its counter
	 * restarts). A notification whose article isn't loaded stays due.
	 */
	private Interstitial onEvent(int event, int pageId, String collection) {
		if (mInterstitialPages.contains(pageId)) return null;
		for (Interstitial item : mInterstitials) {
			if (item.matches(event, pageId, collection)) {
				item.setCounter(item.getCounter() + 1);
			}
		}
		Interstitial result = null;
		for (Interstitial item : mInterstitials) {
			// Records are checked in template order and only the first due one is returned; the
			// others stay due for the next event of this kind.
			if (item.event == event && item.isDue()) {
				// A notification record with no loaded article is skipped without restarting its
				// counter, so the counter keeps growing and the record is returned on a later
				// event once the article is there.
				if (item.adStyle == null && item.pageId <= 0
						&& (mModel == null || mModel.getDataByBaseId(item.notificationArticle) == null)) {
					continue;
				}
				result = item;
				break;
			}
		}
		if (result != null) {
			LogSystem.d("Interstitial " + result.id + " is due on event " + event);
			// The returned record restarts at once, before it is shown.
			result.setCounter(0);
			if (result.adStyle != null || result.pageId > 0) {
				// Removing and then adding moves the record to the end and keeps one entry per
				// record. Notifications are not put in mOpened, so onInterstitialClosed never
				// handles them.
				mOpened.remove(result);
				mOpened.add(result);
			}
		}
		return result;
	}
}
