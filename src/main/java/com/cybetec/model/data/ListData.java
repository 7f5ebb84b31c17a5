/*
 * Collects the choices of one list field in insertion order and works out the current choice from
 * the stored value and the collection's size; setValue stores without checking, and getValue
 * decides later whether that value still counts.
 */
package com.cybetec.model.data;

import com.cybetec.field.FieldComboItem;
import com.cybetec.field.ICombo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The values of a list tag (type 6) of one data item, "[hint~]v1;v2;...", offered as a combo.
 * The values keep their order in the data; the chosen value lives only in memory.
 */
public class ListData implements ICombo
{
	/**
	 * Duplicate items, as judged by FieldComboItem's equals and hashCode, are dropped, and the
	 * first insertion keeps its place.
	 */
	private final Set<FieldComboItem> mValuesSet = new LinkedHashSet<FieldComboItem>();
	private FieldComboItem mValue;
	private String mHint;

	public ListData()
	{
	}

	public void addValue(FieldComboItem item)
	{
		mValuesSet.add(item);
	}

	/**
	 * A list of exactly one value always yields it; otherwise the chosen value while it is still
	 * in the list, else null.
	 */
	@Override
	public FieldComboItem getValue()
	{
		if (mValuesSet.size() == 1)
		{
			return mValuesSet.iterator().next();
		}
		// A chosen value that a caller trimmed from the set gives null, and it counts again if
		// re-added.
		if (mValue != null && mValuesSet.contains(mValue))
		{
			return mValue;
		}
		return null;
	}

	/**
	 * The set itself, so callers may trim it.
	 */
	@Override
	public Set<FieldComboItem> getValuesSet()
	{
		return mValuesSet;
	}

	@Override
	public void setValue(FieldComboItem value)
	{
		mValue = value;
	}

	/**
	 * The list is titled by its hint ("Size" in "Size~S;M;L").
	 */
	@Override
	public String getTitle()
	{
		return mHint;
	}

	@Override
	public String getHint()
	{
		return mHint;
	}

	public void setHint(String hint)
	{
		mHint = hint;
	}
}
