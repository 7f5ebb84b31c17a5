/*
 * A selectable country or region that carries its own tax rate, states and shipping prices per
 * method. Tax and shipping can fall back to a parent.
 */
package com.cybetec.field.cart;

import com.cybetec.field.FieldComboItem;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Country extends FieldComboItem
{
	private float tax = -1;
	private Country parent;
	private Set<FieldComboItem> states = new LinkedHashSet<FieldComboItem>();
	private Map<FieldComboItem, Float> shippings;
	
	public Country(String name, String code)
	{
		super(name, code);
	}

	public float getTax()
	{
		// -1 means no own tax, so the parent's is used; a null parent then throws.
		return tax != -1 ? tax: parent.tax;
	}
	
	public Map<FieldComboItem, Float> getShippings()
	{
		// Like the tax lookup, the fallback goes one level only: the parent's own map is returned
		// even if null, and a null parent throws.
		return shippings != null ? shippings: parent.shippings;
	}

	/**
	 * Must be called before putShipping, which writes into the map without checking it; calling it
	 * twice keeps the existing map.
	 */
	public void createShippings()
	{
		if (shippings == null)
			shippings = new LinkedHashMap<FieldComboItem, Float>();
	}
	
	public void putShipping(FieldComboItem method, float price)
	{
		shippings.put(method, price);
	}

	public void setTax(float tax)
	{
		this.tax = tax;
	}

	public void setParent(Country parent)
	{
		this.parent = parent;
	}

	public void addState(FieldComboItem state)
	{
		this.states.add(state);
	}

	public Set<FieldComboItem> getStates()
	{
		return states;
	}
}
