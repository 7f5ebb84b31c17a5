/*
 * A search match in the book, which gets a page only after the web view has placed it.
 */
package com.cybetec.epub;

import java.util.List;

/**
 * One match of a book search: the id is its index in the search results, the region its text in
 * the file. Its page is known only once the file's web view has placed it (init); it is not kept in
 * preferences.
 */
class SearchItem extends CachePageItem
{
	int id;
	BookRegion region;
	private boolean mPlaced;
	
	SearchItem()
	{
	}
	
	@Override
	void init(Page page)
	{
		super.init(page);
		// From here on restore passes to the base class; before this, restore does nothing.
		mPlaced = true;
	}
	
	/**
	 * A match not placed yet has no position in its file to restore from, so it stays without a
	 * page until the web view reports it.
	 */
	@Override
	void restore(List<PageFile> files)
	{
		if (mPlaced)
		{
			super.restore(files);
		}
	}
}
