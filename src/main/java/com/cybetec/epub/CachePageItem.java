/*
 * Remembers a page position as a file index plus the page's fraction through that file, so the
 * position survives repagination; restore maps it back to a page once the file is laid out.
 */
package com.cybetec.epub;

import com.cybetec.cart.CacheItem;
import com.cybetec.model.data.Data;
import com.cybetec.util.Utils;

import java.util.List;

class CachePageItem extends CacheItem
{
	int fileIndex;
	float fileOffset;
	Data data;
	Page page;
	
	CachePageItem()
	{
		
	}
	
	CachePageItem(String string)
	{
		if(string != null)
		{
			String[] splt = string.split(separator());
			this.fileIndex = Utils.parseInteger(splt[0], 0);
			this.fileOffset = Utils.parseFloat(splt[1], 0);
		}
	}
	
	CachePageItem(Page page)
	{
		init(page);
	}
	
	@Override
	public String toToken()
	{
		return fileIndex + separator() + fileOffset;
	}
	
	protected String separator()
	{
		return "~";
	}

	
	@Override
	public String getId()
	{
		return page != null ? page.articleId : null;
	}
	
	
	
	void init(Page page)
	{
		this.fileIndex = page.file.index;
		// Example: page 3 of 8 gives 0.375.
		this.fileOffset = (float)page.fileNumber / page.file.count;
		this.page = page;
	}
	
	
	void reset()
	{
		page = null;
		data = null;
	}
	
	
	void restore(List<PageFile> files)
	{
		PageFile file = files.get(fileIndex);
		if(file.isReady())
		{
			// With 10 pages, 0.375 gives round(3.75) = 4, and the result is clamped to the last
			// page. A file that is not ready leaves page unchanged.
			int pageNumber = Math.round(fileOffset * file.count);
			if(pageNumber >= file.count)
				pageNumber = file.count - 1;
			page = file.pages.get(pageNumber);
		}
	}
}
