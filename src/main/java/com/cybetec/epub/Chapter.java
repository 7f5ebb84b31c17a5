/*
 * Node in a book's chapter tree, with its children list created on the first add; reset clears the
 * layout values but keeps title, anchor and children.
 */
package com.cybetec.epub;

import com.cybetec.model.data.ExternalData;

import java.util.ArrayList;
import java.util.List;

class Chapter
{
	String title;
	String anchor;
	List<Chapter> children;
	ExternalData data;
	int number;
	int bookNumber;
	int filePosition;
	
	Chapter()
	{
	}
	
	
	void addChild(Chapter chapter)
	{
		if(children == null)
			children = new ArrayList<Chapter>();
		children.add(chapter);
	}
	
	
	void reset()
	{
		bookNumber = 0;
		filePosition = 0;
		data = null;
	}
}
