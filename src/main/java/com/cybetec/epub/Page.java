/*
 * One on-screen page of the book, linking its place in its PageFile to its number in the whole
 * book and to the template article it is shown as.
 */
package com.cybetec.epub;

import com.cybetec.model.data.Data;

/**
 * One screen page of the book: page fileNumber of its PageFile, numbered bookNumber (from 1) in
 * the whole book, shown in the template as the article articleId.
 */
class Page
{
	String articleId;
	int bookNumber;
	PageFile file;
	int fileNumber;
	String title;
	Data data;
	
	Page(String articleId, int bookNumber, PageFile file, int fileNumber)
	{
		this.articleId = articleId;
		this.bookNumber = bookNumber;
		this.file = file;
		this.fileNumber = fileNumber;
	}
	
	
	/**
	 * Drops the page's article when its file is paginated again; the file then makes new pages.
	 */
	void reset()
	{
		// Only the bound Data is dropped; the page's numbers and file stay as they are.
		data = null;
	}
}
