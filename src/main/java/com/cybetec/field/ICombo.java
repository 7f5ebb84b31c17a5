/*
 * Contract for a combo-style field: the current selection, the set of choices, a setter, and a
 * title and hint for display.
 */
package com.cybetec.field;

import java.util.Set;

public interface ICombo
{
	public FieldComboItem getValue();
	public Set<FieldComboItem> getValuesSet();
	public void setValue(FieldComboItem value);
	public String getTitle();
	public String getHint();
}
