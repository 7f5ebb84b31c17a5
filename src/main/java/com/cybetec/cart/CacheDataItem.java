/*
 * A cached entry tied to an article. setData binds the loaded Data and copies its ids, so the
 * entry can be stored and found again by base id.
 */
package com.cybetec.cart;

import com.cybetec.model.data.Data;

/**
 * A cached item that stands for an article: stored by the article's base id and bound to the
 * loaded Data when the edition has it.
 */
public abstract class CacheDataItem extends CacheItem
{
	public String dataId;
	public String dataBaseId;
	public Data data;

	public void setData(Data data)
	{
		this.data = data;
		// A null Data clears only the reference; the stored ids stay, so the item can still be
		// saved and bound again later.
		if (data != null)
		{
			this.dataId = data.id;
			this.dataBaseId = data.baseId;
		}
	}
}
