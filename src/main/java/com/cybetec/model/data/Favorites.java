/*
 * Favorites list saved as one string in Preferences, with each item rebuilt from its token through
 * newItem.
 */
package com.cybetec.model.data;

import com.cybetec.Preferences;
import com.cybetec.cart.CacheDataItems;

public class Favorites extends CacheDataItems<FavoriteItem> {

	@Override
	protected FavoriteItem newItem(String token) {
		return new FavoriteItem(token);
	}

	@Override
	protected void saveInPrefs(String value) {
		Preferences.getInstance().setFavorites(value);
	}

	@Override
	protected String restoreFromPrefs() {
		return Preferences.getInstance().getFavorites();
	}

	public boolean addItem(Data data) {
		return addItem(new FavoriteItem(data));
	}

	/** @return TRUE if item added, FALSE if removed */
	public boolean toggle(Data data) {
		// Looks up by data.id, so two toggles add and then remove the same entry; the return value
		// tells the caller which happened.
		FavoriteItem item = getItem(data.id);
		if (item != null) {
			removeItem(item);
			return false;
		} else {
			addItem(new FavoriteItem(data));
			return true;
		}
	}
}
