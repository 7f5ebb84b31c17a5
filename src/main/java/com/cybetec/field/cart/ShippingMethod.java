/*
 * A shipping option with threshold discounts, stored as (minimum subtotal, discount) pairs in
 * insertion order.
 */
package com.cybetec.field.cart;

import android.util.Pair;

import com.cybetec.field.FieldComboItem;

import java.util.ArrayList;
import java.util.List;

public class ShippingMethod extends FieldComboItem
{
	private final List<Pair<Float, Float>> discounts = new ArrayList<Pair<Float, Float>>();

	public ShippingMethod(String name, String code)
	{
		super(name, code);
	}

	public void addDiscount(float from, float value)
	{
		discounts.add(new Pair<Float, Float>(from, value));
	}

	/**
	 * Scans from the last pair added and returns the first whose threshold the subtotal reaches,
	 * so pairs must be added in ascending order. With (0,0), (50,5), (100,10), a subtotal of 75
	 * skips 100, matches 50 and gives 5. Below every threshold the result is 0.
	 */
	public float getDiscount(float subtotal)
	{
		for (int i = discounts.size() - 1; i >= 0; --i)
		{
			Pair<Float, Float> pair = discounts.get(i);
			if (subtotal >= pair.first)
			{
				return pair.second;
			}
		}
		return 0;
	}
}
