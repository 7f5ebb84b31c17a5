/*
 * A clickable span that holds a link target, its trimmed text, and a start and end offset. onClick
 * does nothing, so any reaction to a click must come from code that reads the getters.
 */
package com.cybetec.util;

import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {
	
	private final String mLink;
	private final String mText;
	private final int mStart;
	private final int mEnd;

	public LinkSpan(String link, String text, int start, int end) {
		mLink = link;
		mStart = start;
		mEnd = end;
		mText = text != null ? text.trim() : null;
	}
	
	public String getLink() {
		return mLink;
	}
	
	public String getText() {
		return mText;
	}
	
	public int getStart() {
		return mStart;
	}
	
	public int getEnd() {
		return mEnd;
	}

	@Override
	public void onClick(View widget) {

	}

}
