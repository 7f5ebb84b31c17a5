/*
 * Lists only the cached article items whose base id has been found in a loaded edition. checkDatas
 * rebuilds that ready list from all stored items each time an edition model is available, while
 * unresolved items stay stored.
 */
package com.cybetec.cart;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;

import java.util.List;
import java.util.Set;

/**
 * Cached article items: only items bound to loaded Data (see checkDatas) are listed.
 */
public abstract class CacheDataItems<T extends CacheDataItem> extends CacheItems<T>
{
	@Override
	public List<T> getItems()
	{
		return mReadyItems;
	}

	/**
	 * Binds every item to the model's Data with its base id, keeping the list order. Base ids the
	 * model does not hold are added to missing (when given) and their items are not listed until
	 * a later call finds them.
	 */
	public void checkDatas(EditionModel model, Set<String> missing)
	{
		// The list is rebuilt from scratch, so an item whose article left the model drops out of
		// the list but stays in mAllItems and is still saved.
		mReadyItems.clear();
		for (T item : mAllItems)
		{
			// An item with no base id can never be bound: it is neither listed nor reported as
			// missing.
			Data data = item.dataBaseId != null ? model.getDataByBaseId(item.dataBaseId) : null;
			if (data != null)
			{
				item.setData(data);
				mReadyItems.add(item);
			}
			else if (missing != null && item.dataBaseId != null)
			{
				missing.add(item.dataBaseId);
			}
		}
	}
}
