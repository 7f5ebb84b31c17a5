/*
 * A selected text range in a book, holding its bounds, the selected content and the surrounding
 * text, shown as an HTML snippet with the content in bold. Regions are stored as tokens of five
 * SEPARATOR-joined fields and rebuilt by fromToken, which can trim the prefix and suffix to whole
 * words.
 */
package com.cybetec.epub;

import com.cybetec.util.Utils;

public class BookRegion
{
	public static final String SEPARATOR = "§±§";
	public int start;
	public int end;
	public String content;
	public String prefix;
	public String suffix;
	public String token;
	
	private BookRegion(String token, boolean formatData) throws Exception
	{
		this.token = token;
		// The -1 limit keeps empty trailing fields, so an empty suffix still yields five parts.
		String[] splt = token.split(SEPARATOR, -1);
		start = Utils.parseInteger(splt[0], 0);
		end = Utils.parseInteger(splt[1], 0);
		content = splt[2];
		if(formatData)
		{
			prefix = formatPrefix(splt[3]);
			suffix = formatSuffix(splt[4]);
		}
		else
		{
			prefix = splt[3];
			suffix = splt[4];
		}
	}
	
	public BookRegion(int start, int end, String content, String before, String after)
	{
		this.start = start;
		this.end = end;
		this.content = content;
		this.prefix = formatPrefix(before);
		this.suffix = formatSuffix(after);
	}
	
	public int length()
	{
		return end - start;
	}
	
	public String getHtmlText()
	{
		return String.format("%s<b>%s</b>%s", prefix, content, suffix);
	}
	
	private String formatPrefix(String string)
	{
		int index1 = string.indexOf(" ");
		int index2 = string.indexOf("\n");
		
		int index = index1 == -1 ? index2 : index2 == -1 ? index1 : Math.min(index1, index2);
		// Drops the partial first word: "lo world" becomes "...world", and text with no break is
		// kept whole behind "...".
		string = index != -1 ? "..." + string.substring(index + 1) : "..." + string;
		
		return string;
	}
	
	private String formatSuffix(String string)
	{
		int index1 = string.lastIndexOf(" ");
		int index2 = string.lastIndexOf("\n");
		
		// last word break, -1 only when there is neither
		int index = Math.max(index1, index2);
		// Drops the partial last word: "and so" becomes "and...".
		string = index != -1 ? string.substring(0, index) + "..." : string + "...";
		
		return string;
	}
	
	
	
	public static BookRegion fromToken(String token, boolean formatData)
	{
		try
		{
			BookRegion result = new BookRegion(token, formatData);
			// A region that fails to parse, or whose end is not after its start, yields null.
			return result.end > result.start ? result : null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
