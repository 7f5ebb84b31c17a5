/*
 * One content file of a book with its chapters, anchors and laid-out pages. onReady attaches a
 * view and asks it for the full content, which arrives through a callback. reset detaches the view
 * and clears the layout so the file can be paginated again.
 */
package com.cybetec.epub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class PageFile
{
	int index;
	File file;
	int count;
	int bookNumber;
	EpubWebView view;
	String content;
	boolean needPaginate;
	List<Chapter> chapters = new ArrayList<Chapter>();
	List<String> anchors = new ArrayList<String>();
	List<Page> pages = new ArrayList<Page>();
	
	
	PageFile(int index, File file)
	{
		this.index = index;
		this.file = file;
	}
	
	
	void addChapter(Chapter chapter)
	{
		chapters.add(chapter);
		if(chapter.anchor != null)
			anchors.add(chapter.anchor);
	}
	
	
	void reset()
	{
		if(view != null)
			view.closeActionMode();
		
		view = null;
		count = 0;
		bookNumber = 0;
		
		for(Chapter chapter : chapters)
			chapter.reset();
		
		for(Page page : pages)
			page.reset();
		pages.clear();
	}
	
	
	void onReady(EpubWebView view)
	{
		this.view = view;
		if(content == null)
		{
			view.getFullContent(new EpubWebView.FullContentCallback()
			{
				@Override
				public void onFullContent(String content)
				{
					PageFile.this.content = content;
				}
			});
		}
	}
	
	
	boolean isReady()
	{
		// Ready means a view is attached, not that the content has arrived.
		return view != null;
	}
}
