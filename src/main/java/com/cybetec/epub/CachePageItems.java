/*
 * Keeps all stored items but exposes only those whose page was found by the last restore; restore
 * also saves, and reset clears the page links.
 */
package com.cybetec.epub;

import com.cybetec.cart.CacheItems;

import java.util.List;

abstract class CachePageItems<T extends CachePageItem> extends CacheItems<T>
{
	@Override
	public List<T> getItems()
	{
		return mReadyItems;
	}
	
	
	void restore(List<PageFile> files)
	{
		mReadyItems.clear();
		for(int i = 0; i < mAllItems.size(); i++)
		{
			T item = mAllItems.get(i);
			item.restore(files);
			if(item.page != null)
				mReadyItems.add(item);
		}
		save();
	}
	
	
	void reset()
	{
		for(T item : getItems())
			item.reset();
		mReadyItems.clear();
	}
}
