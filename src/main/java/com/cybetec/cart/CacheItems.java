/*
 * Keeps a list of items in preferences as one string of tokens. The constructor reads that string
 * back through the subclass's restoreFromPrefs and newItem. addItem, removeItem and clearAll
 * change both lists and call save, which writes every item in mAllItems back with saveInPrefs.
 */
package com.cybetec.cart;

import android.text.TextUtils;

import com.cybetec.LogSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list of items kept in preferences as their tokens joined by separator(). The constructor
 * restores the stored list into mAllItems; items become ready (mReadyItems) once a subclass has
 * resolved them, and an item added at run time is ready at once. save() writes all items, ready
 * or not, so unresolved items are not lost.
 */
public abstract class CacheItems<T extends CacheItem>
{
	protected final List<T> mAllItems = new ArrayList<T>();
	protected final List<T> mReadyItems = new ArrayList<T>();

	/**
	 * The abstract methods run here, before any subclass constructor or field initializer, so
	 * implementations of restoreFromPrefs, newItem and separator must not rely on the subclass's
	 * own instance fields.
	 */
	protected CacheItems()
	{
		String value = restoreFromPrefs();
		if (!TextUtils.isEmpty(value))
		{
			// The separator is quoted because String.split takes a regular expression; empty
			// tokens, as from a leading or doubled separator, are skipped.
			for (String token : value.split(Pattern.quote(separator())))
			{
				if (token.length() > 0)
				{
					try
					{
						mAllItems.add(newItem(token));
					}
					catch (RuntimeException ex)
					{
						// a token that does not parse is dropped with the next save
						LogSystem.d("CacheItems: bad token " + token);
					}
				}
			}
		}
	}

	protected abstract T newItem(String token);

	protected abstract void saveInPrefs(String value);

	protected abstract String restoreFromPrefs();

	/**
	 * Joins the item tokens in preferences; it must not occur inside a token.
	 */
	protected String separator()
	{
		return "§;§";
	}

	public List<T> getItems()
	{
		return mAllItems;
	}

	/**
	 * Looks only among getItems(), so an item that is not resolved yet is not found.
	 */
	public T getItem(String id)
	{
		if (id != null)
		{
			for (T item : getItems())
			{
				if (id.equals(item.getId()))
					return item;
			}
		}
		return null;
	}

	/**
	 * @return false when an item with the same id is already in the list
	 */
	public boolean addItem(T item)
	{
		for (T existing : mAllItems)
		{
			// An item with a null id is never taken as a duplicate, and the check also covers
			// stored items that are not ready yet.
			if (item.getId() != null && item.getId().equals(existing.getId()))
				return false;
		}
		mAllItems.add(item);
		mReadyItems.add(item);
		save();
		return true;
	}

	public void removeItem(T item)
	{
		mAllItems.remove(item);
		mReadyItems.remove(item);
		save();
	}

	/**
	 * @return true when an item with this id was found and removed
	 */
	public boolean removeItem(String id)
	{
		// Only ready items are found (see getItem), so an unresolved item cannot be removed by id.
		T item = getItem(id);
		if (item != null)
		{
			removeItem(item);
			return true;
		}
		return false;
	}

	public void clearAll()
	{
		mAllItems.clear();
		mReadyItems.clear();
		save();
	}

	public boolean isEmpty()
	{
		return getItems().isEmpty();
	}

	public void save()
	{
		StringBuilder builder = new StringBuilder();
		for (T item : mAllItems)
		{
			// Tokens are joined with no trailing separator; an empty list saves the empty string,
			// which the constructor reads as no items.
			if (builder.length() > 0)
				builder.append(separator());
			builder.append(item.toToken());
		}
		saveInPrefs(builder.toString());
	}
}
