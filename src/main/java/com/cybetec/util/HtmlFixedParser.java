/*
 * Turns HTML into styled text with android.text.Html, then trims trailing line breaks from the
 * result. When a ListHandler is given, fromHtml first renames every ul, ol and li tag with a
 * prefix, so Html treats them as unknown tags and passes each opening and closing to the handler.
 * The handler keeps a stack of open lists and open items. As the tags arrive, it writes indents,
 * bullets and numbers into the output and marks each item's own text.
 */
package com.cybetec.util;

import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import org.xml.sax.XMLReader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * android.text.Html with two fixes: the line breaks Html leaves after a closing block element
 * (p, div, lists) at the very end are dropped, so texts don't end in empty lines; and with a
 * ListHandler, ul/ol/li are handed to it on every platform version (since API 24 Html handles
 * ul/li itself and never passes them on), so items get their bullets or numbers and are marked
 * with ListItemSpan for TextFormatter's indenting.
 */
public class HtmlFixedParser {

	private static final String LIST_TAG_PREFIX = "fixed_"; //$NON-NLS-1$
	/**
	 * Matches the start of a list tag in any case, with or without its slash. The lookahead stops
	 * names such as link or label from matching and leaves attributes and the closing bracket in
	 * place, so "</LI>" becomes "</fixed_LI>".
	 */
	private static final Pattern LIST_TAGS = Pattern.compile("(?i)<(/?)(ul|ol|li)(?=[\\s/>])"); //$NON-NLS-1$

	/**
	 * Parses HTML without images or list handling. A null source gives an empty text.
	 */
	public static Spanned fromHtml(String source) {
		return fromHtml(source, null, null);
	}

	/**
	 * @param imageGetter gets the img pictures, may be null
	 * @param listHandler handles ul/ol/li, may be null
	 */
	public static Spanned fromHtml(String source, Html.ImageGetter imageGetter, ListHandler listHandler) {
		if (source == null) {
			source = ""; //$NON-NLS-1$
		}
		if (listHandler != null) {
			source = LIST_TAGS.matcher(source).replaceAll("<$1" + LIST_TAG_PREFIX + "$2"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Spanned spanned = Html.fromHtml(source, imageGetter, listHandler);
		SpannableStringBuilder result;
		// A builder from Html is trimmed in place; any other Spanned is copied first so that its
		// end can be deleted.
		if (spanned instanceof SpannableStringBuilder) {
			result = (SpannableStringBuilder) spanned;
		} else {
			result = new SpannableStringBuilder(spanned);
		}
		int len = result.length();
		// Strips every trailing newline, not just one: "Hi\n\n" has length 4 and is cut to 2, and
		// an empty text stays empty.
		while (len > 0 && result.charAt(len - 1) == '\n') {
			len--;
		}
		if (len < result.length()) {
			result.delete(len, result.length());
		}
		return result;
	}

	/**
	 * Marks the text of one list item (without its nested lists and its line break).
	 */
	public static class ListItemSpan {
	}

	/**
	 * Lays out ul/ol/li: every item starts on its own line, nested items are indented by a tab per
	 * level, ul items start with a bullet, ol items with their number.
	 */
	public static class ListHandler implements Html.TagHandler {
		private static final String BULLET = "\u2022 "; //$NON-NLS-1$

		/** Open lists, innermost last: the number of the last ol item, -1 for ul */
		private final List<Integer> mLists = new ArrayList<Integer>();
		/** Start offsets of the open items' own text, innermost last; -1 once marked */
		private final List<Integer> mItems = new ArrayList<Integer>();

		/**
		 * Html calls this for each tag it does not know. The prefix is removed again here, and
		 * tags other than ul, ol and li are ignored.
		 */
		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			String name = tag.toLowerCase();
			if (name.startsWith(LIST_TAG_PREFIX)) {
				name = name.substring(LIST_TAG_PREFIX.length());
			}
			if ("ul".equals(name) || "ol".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				if (opening) {
					// the item holding this list ends its own text here
					markOpenItem(output);
					// An ol starts its counter at 0 so that its first item is numbered 1.
					mLists.add("ol".equals(name) ? 0 : -1); //$NON-NLS-1$
				} else if (!mLists.isEmpty()) {
					mLists.remove(mLists.size() - 1);
					newLine(output);
				}
			} else if ("li".equals(name)) { //$NON-NLS-1$
				if (opening) {
					newLine(output);
					// An item outside any list counts as level 1; an item in a ul inside an ol is
					// level 2 and gets one tab.
					int level = Math.max(1, mLists.size());
					for (int i = 1; i < level; i++) {
						output.append('\t');
					}
					int number = mLists.isEmpty() ? -1 : mLists.get(mLists.size() - 1);
					if (number >= 0) {
						number++;
						mLists.set(mLists.size() - 1, number);
						output.append(String.valueOf(number)).append(". "); //$NON-NLS-1$
					} else {
						output.append(BULLET);
					}
					// Recorded after the tabs and the marker, so the span covers only the item's
					// words.
					mItems.add(output.length());
				} else if (!mItems.isEmpty()) {
					markOpenItem(output);
					mItems.remove(mItems.size() - 1);
					newLine(output);
				}
			}
		}

		/**
		 * Spans the innermost open item from its start to the current end, without trailing
		 * newlines, and skips an item with no text. Setting -1 stops a later call, such as the
		 * item's own closing after a nested list, from marking it twice.
		 */
		private void markOpenItem(Editable output) {
			if (mItems.isEmpty()) return;
			int last = mItems.size() - 1;
			int start = mItems.get(last);
			if (start >= 0) {
				int end = output.length();
				while (end > start && output.charAt(end - 1) == '\n') {
					end--;
				}
				if (end > start) {
					output.setSpan(new ListItemSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				mItems.set(last, -1);
			}
		}

		/**
		 * Adds a break only to non-empty text that does not already end in one, so items and list
		 * ends never leave blank lines.
		 */
		private static void newLine(Editable output) {
			int len = output.length();
			if (len > 0 && output.charAt(len - 1) != '\n') {
				output.append('\n');
			}
		}
	}
}
