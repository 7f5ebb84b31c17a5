/*
 * Binds a field to one tag, copying its name, id and type, and reads that tag's value out of a
 * Data object.
 */
package com.cybetec.field;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.Tag;

public class FieldTag extends FieldCommon
{
	public String tagName;
	public int tagId;
	public int tagType;
	
	boolean currency;

	public FieldTag(String name, Tag tag)
	{
		super(name, false, 2, true);
		this.tagName = tag.name;
		this.tagId = tag.id;
		this.tagType = tag.type;
		// Tags whose values are monetary amounts
		currency = tagId == 17 || tagId == 20
				|| tagId == 21
				|| tagId == 24;
	}

	public String getTagValue(Data data)
	{
		// A null Data yields null; otherwise the value is returned even for secured tags.
		return data != null ? data.getTagValueEvenIfSecured(tagId) : null;
	}
}
