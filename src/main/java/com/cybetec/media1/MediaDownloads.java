/*
 * Keeps the persisted list of media download items, saved as a string in app preferences. It steps
 * forwards and backwards through the ready items, skipping items with tag 6, and it shuffles that
 * order. Removing an item also deletes its downloaded file.
 */
package com.cybetec.media1;

import com.cybetec.Preferences;
import com.cybetec.cart.CacheDataItems;

import java.util.Collections;

public class MediaDownloads extends CacheDataItems<MediaDownloadItem> {
	@Override
	protected MediaDownloadItem newItem(String token) {
		return new MediaDownloadItem(token);
	}
	
	@Override
	protected void saveInPrefs(String json) {
		Preferences.getInstance().setMediaDownloads(json);
	}
	
	@Override
	protected String restoreFromPrefs() {
		return Preferences.getInstance().getMediaDownloads();
	}
	
	/**
	 * Wraps around the ready list skipping items with tag 6; with no other audio item the current
	 * item is returned.
	 */
	public MediaDownloadItem getNextAudioItem(String id) {
		MediaDownloadItem current = getItem(id);
		MediaDownloadItem next = null;
		if (current != null) {
			// With ready items [A, B(tag 6), C]: from A the index moves to B, which is skipped,
			// and C is returned; from C the index wraps to 0 and A is returned. The loop tries at
			// most size() items.
			int index = mReadyItems.indexOf(current) + 1;
			for (int i = 0; next == null && i < mReadyItems.size(); i++) {
				if (index >= mReadyItems.size()) {
					index = 0;
				}
				next = mReadyItems.get(index);
				if (next.tagId == 6) {
					next = null;
					index++;
				}
			}
			if (next == null) {
				next = current;
			}
		}
		return next;
	}
	
	/**
	 * Mirror of getNextAudioItem going backwards.
	 */
	public MediaDownloadItem getPrevAudioItem(String id) {
		MediaDownloadItem current = getItem(id);
		MediaDownloadItem prev = null;
		if (current != null) {
			// If current is not among the ready items, indexOf gives -1, the index becomes -2 and
			// wraps to the last item.
			int index = mReadyItems.indexOf(current) - 1;
			for (int i = 0; prev == null && i < mReadyItems.size(); i++) {
				if (index < 0) {
					index = mReadyItems.size() - 1;
				}
				prev = mReadyItems.get(index);
				if (prev.tagId == 6) {
					prev = null;
					index--;
				}
			}
			if (prev == null) {
				prev = current;
			}
		}
		return prev;
	}
	
	public boolean shuffle() {
		// Returns false for zero or one item, so callers skip the change notification.
		if (mReadyItems.size() > 1) {
			Collections.shuffle(mReadyItems);
			return true;
		}
		return false;
	}
	
	@Override
	public void removeItem(MediaDownloadItem item) {
		super.removeItem(item);
		if (item.file != null) {
			item.file.delete();
		}
	}
}
