package com.cybetec.epub;

import android.graphics.Rect;

import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.List;

class HighlightItem extends CachePageItem
{
	BookRegion region;
	int color;
	String id;
	String notes;
	List<Rect> rectList = new ArrayList<Rect>();
	
	HighlightItem(Page page, BookRegion region, int color)
	{
		super(page);
		this.region = region;
		this.color = color;
		createId();
	}
	
	HighlightItem(String string)
	{
		super(string);
		if(string != null)
		{
			// The -1 limit keeps empty notes. Parts 0 and 1 were read by the superclass with the
			// same separator.
			String[] splt = string.split(separator(), -1);
			this.color = Utils.parseInteger(splt[2], 0);
			this.notes = splt[3];
			// The stored token is the script's selection answer, formatted as when it was made.
			// fromToken can return null, and createId and toToken would then throw a
			// NullPointerException.
			this.region = BookRegion.fromToken(splt[4], true);
			createId();
		}
	}
	
	@Override
	protected String separator()
	{
		return "§~§";
	}
	
	@Override
	public String toToken()
	{
		return super.toToken() + separator() + this.color + separator() + Utils.getEmptyIfNull(notes) + separator() + region.token;
	}
	
	
	/**
	 * The id is built from the file and the character range, so two highlights over the same range
	 * share an id.
	 */
	private void createId()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(fileIndex).append("~").append(region.start).append("~").append(region.end);
		id = builder.toString();
	}
	
	
	@Override
	public String getId()
	{
		return id;
	}
	
	
	// calculate if click point is within highlight region
	boolean checkClick(int x, int y)
	{
		// Holds only when rectList was filled for the current layout. When it is empty, nothing
		// matches.
		for(Rect rect : rectList)
		{
			if(rect.contains(x, y))
				return true;
		}
		return false;
	}
}
