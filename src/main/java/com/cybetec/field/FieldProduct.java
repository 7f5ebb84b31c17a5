/*
 * Base for read-only fields whose value comes from a product item; subclasses supply getValue and
 * the inherited type-based formatting turns it into text.
 */
package com.cybetec.field;

import com.cybetec.cart.ProductDataItem;

public abstract class FieldProduct extends FieldTyped
{
	public FieldProduct(FieldName field, boolean edit, int valueType)
	{
		super(field, edit, valueType);
	}
	
	/**
	 * Writes are ignored, so a product field can only be read through getValue.
	 */
	@Override
	public void setValue(Object value, ProductDataItem product)
	{
	}

	@Override
	public String getValueString(ProductDataItem product)
	{
		// The raw value is formatted by getString according to the field type, and null stays
		// null.
		return getString(getValue(product));
	}

	public abstract Object getValue(ProductDataItem product);
}
