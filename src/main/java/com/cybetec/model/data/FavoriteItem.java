/*
 * Favorite entry built either from a stored token, kept as the base id, or from a Data item.
 */
package com.cybetec.model.data;

import com.cybetec.cart.CacheDataItem;

public class FavoriteItem extends CacheDataItem {

	public FavoriteItem(String token) {
		dataBaseId = token;
	}

	public FavoriteItem(Data data) {
		setData(data);
	}

	@Override
	public String getId() {
		return dataId;
	}

	@Override
	public String toToken() {
		return dataBaseId;
	}
}
