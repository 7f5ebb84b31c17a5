/*
 * Base for fields that carry an editable flag and a value type. The type decides how a value is
 * turned into text in getString and which keyboard class getInputType asks for. Subclasses
 * implement setValue against a product item. Fields can be built from a FieldName constant or from
 * a plain name string.
 */
package com.cybetec.field;

import android.view.inputmethod.EditorInfo;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.model.data.EditionModel;

public abstract class FieldTyped extends FieldBase
{
	public boolean edit;

	/**
	 * Field type.
	 */
	public int type;

	/**
	 * String represent field value based on its type.
	 * 
	 * @return String value
	 */
	protected String getString(Object val)
	{
		// INTEGER goes through String.valueOf, MONEY through the shared price format, and every
		// other type, STRING_INTEGER included, is cast, so for those types the value must already
		// be a String.
		return val != null ? (type == INTEGER ? String.valueOf(val) : type == MONEY ? EditionModel.PRICE_FORMAT
				.format(val) : (String) val) : null;
	}

	public abstract void setValue(Object value, ProductDataItem product);

	/**
	 * Integer field type.
	 */
	public static final int INTEGER = 0;

	/**
	 * String field type.
	 */
	public static final int STRING = 2;

	public static final int MONEY = 3;

	public static final int STRING_INTEGER = 4;

	public FieldTyped(FieldName field, boolean edit, int type)
	{
		super(field);
		this.type = type;
		this.edit = edit;
	}

	public FieldTyped(String name, boolean edit, int type)
	{
		super(name);
		this.type = type;
		this.edit = edit;
	}

	public int getInputType()
	{
		// Only STRING gets a text keyboard; INTEGER, MONEY and STRING_INTEGER all get the number
		// class.
		return type == STRING ? EditorInfo.TYPE_CLASS_TEXT
				: EditorInfo.TYPE_CLASS_NUMBER;
	}
}
