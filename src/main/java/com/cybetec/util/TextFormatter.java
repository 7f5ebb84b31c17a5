/*
 * Fits text into a fixed box according to a bitmask of flags. It indents the wrapped lines of list
 * items and truncates or ellipsizes the text to the height. It then stretches lines to the full
 * width by inserting spaces, and spreads spare height over the line gaps with a line-height span.
 * format builds a StaticLayout, edits a SpannableStringBuilder and rebuilds the layout after edits
 * that move offsets. The width pass shares the static sShift and sSpacers with its helpers.
 */
package com.cybetec.util;

import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class TextFormatter {

	public static final int JUSTIFY_WIDTH = 0x1;
	public static final int JUSTIFY_HEIGHT = 0x2;
	public static final int ELLIPSIS = 0x4;
	public static final int TRUNCATE = 0x8;
	
	private static String[] sSpacers = null;
	private static final int MAX_SPACES = 400;
	private static final String IDENTITY_SPACE = " ";
	private static final char SPACE_CHAR = ' ';
	/**
	 * Counts the characters inserted so far in the current justifyByWidth call. It is reset at the
	 * start of that call, and alignmentRow adds to it.
	 */
	private static int sShift = 0;

	public static CharSequence format(CharSequence text, TextPaint paint,
			int width, int height, int flags, float lineSpacing) {
	
		HtmlFixedParser.ListItemSpan[] lis = new HtmlFixedParser.ListItemSpan[0];
		if (text instanceof Spannable)
			lis = ((Spannable) text).getSpans(0, text.length(), HtmlFixedParser.ListItemSpan.class);
		
		if (flags == 0 && lis.length == 0) {
			return text;
		}

		// Trailing newlines are stripped so that they add no empty lines to the height being
		// filled.
		if ((JUSTIFY_HEIGHT & flags) > 0) {
			int len = text.length();
			while (len > 0) {
				if (text.charAt(len - 1) == '\n') {
					len -= 1;
					text = text.subSequence(0, len);
				} else {
					break;
				}
			}
		}

		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, lineSpacing, 0, false);

		if (lis.length > 0) {
			SpannableStringBuilder sb;
			// A SpannableStringBuilder argument is edited in place, so the caller's object
			// changes.
			if (text instanceof SpannableStringBuilder) {
				sb = (SpannableStringBuilder) text;
			} else {
				sb = new SpannableStringBuilder(text);
			}
			
			// Later items first, so insertions never move the offsets of items still to come.
			final Spanned spanned = (Spanned) text;
			Arrays.sort(lis, new Comparator<HtmlFixedParser.ListItemSpan>() {
				@Override
				public int compare(HtmlFixedParser.ListItemSpan a, HtmlFixedParser.ListItemSpan b) {
					return spanned.getSpanStart(b) - spanned.getSpanStart(a);
				}
			});
			boolean set = false;
			for (HtmlFixedParser.ListItemSpan li : lis) {
				int start = ((Spannable) text).getSpanStart(li);
				int end = ((Spannable) text).getSpanEnd(li);
				
				int sl = layout.getLineForOffset(start);
				int el = layout.getLineForOffset(end);

				// indent every wrapped line of a list item
				for (int i = el; i >= 0 && sl != i; i--) {
					int pos = layout.getLineStart(i);
					sb.insert(pos, "\n\t\t");
					set = true;
				}
			}
			if (set) {
				text = sb;
				layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, lineSpacing, 0, false);
			}	
		}

		if (layout.getLineCount() > 1) {
			if (((TRUNCATE & flags) > 0) || ((ELLIPSIS & flags) > 0)) {
				int beforeChange = text.length();
				text = Utils.getVisibleText(layout, height);
				int afterChange = text.length();

				// Example: if 20 characters remain, the last space within the first 18 sits at
				// index 12, so 12 characters plus three dots are kept, 15 in all. Without a space
				// after index 0, the text stays cut as it is.
				if (beforeChange != afterChange && (ELLIPSIS & flags) > 0
						&& afterChange > 3) {
					String result = text.subSequence(0, afterChange - 2)
							.toString();
					int index = result.lastIndexOf(IDENTITY_SPACE);

					if (index > 0) {
						text = text.subSequence(0, index) + "...";
						afterChange = text.length();
					}
				}

				// The layout is rebuilt when truncation changed text that height justification
				// will measure. It is also rebuilt whenever width is justified, because that pass
				// reads line widths and ends from this layout.
				if ((beforeChange != afterChange && ((JUSTIFY_HEIGHT & flags) > 0))
						|| ((JUSTIFY_WIDTH & flags) > 0)) {
					layout = new StaticLayout(text, paint, width,
							Layout.Alignment.ALIGN_CENTER, lineSpacing, 0, false);
				}
			}
		}
		
		SpannableStringBuilder sb;
		if (text instanceof SpannableStringBuilder) {
			sb = (SpannableStringBuilder) text;
		} else {
			sb = new SpannableStringBuilder(text);
		}
		
		if ((JUSTIFY_HEIGHT & flags) > 0) {
			justifyByHeight(sb, layout, height);
		}

		if ((JUSTIFY_WIDTH & flags) > 0) {
			justifyByWidth(sb, layout, width, paint);
		}

		return sb;
	}
	
	/**
	 * sSpacers[i] holds i spaces for i from 1 to maxSpaces - 1, and index 0 stays null. The array
	 * is built only once, so a different size on a later call is ignored.
	 */
	static void fillSpacers(int maxSpaces) {
		if (null == sSpacers) {
			sSpacers = new String[maxSpaces];
			StringBuilder sb = new StringBuilder("");
			for (int i = 1; i < maxSpaces; i++) {
				sb.append(IDENTITY_SPACE);
				sSpacers[i] = sb.toString();
			}
		}
	}
		
	/**
	 * Line widths are read before any edit. sShift maps each layout offset to its position in sb
	 * after the spaces inserted into earlier rows.
	 */
	private static void justifyByWidth(SpannableStringBuilder sb,
			StaticLayout layout, int desireWidth, TextPaint paint) {

		sShift = 0;
		int count = layout.getLineCount();
		int stop = count - 1;
		int start = 0;

		List<Float> widthList = new ArrayList<Float>();

		for (int i = 0; i < stop; i++) {
			float currentWidth = layout.getLineWidth(i);
			widthList.add(currentWidth);
		}

		fillSpacers(MAX_SPACES);
		// the last line is left as is; lines ending with a line break are not stretched
		for (int i = 0; i < stop; i++) {

			int end = layout.getLineEnd(i);

			int cEnd = end + sShift;
			int cStart = start + sShift;
			if (sb.charAt(cEnd - 1) != '\n') {
				List<Integer> list = findSpacePositions(sb, cStart, cEnd);
				float currentWidth = widthList.get(i);

				alignmentRow(sb, list, cStart, cEnd, currentWidth, desireWidth,
						paint, sb.charAt(cEnd - 1) == SPACE_CHAR);
			}
			start = end;
		}
	}

	private static List<Integer> findSpacePositions(
			SpannableStringBuilder sb, int startIndex, int endIndex) {
		List<Integer> pointsIndex = new ArrayList<Integer>();
		// Scanning covers startIndex up to endIndex - 1 but never reaches the last character of
		// sb.
		if (endIndex >= sb.length()) {
			endIndex = sb.length() - 1;
		}

		for (int i = startIndex; i < endIndex; i++) {
			char c = sb.charAt(i);
			if (SPACE_CHAR == c) {
				pointsIndex.add(i);
			}
		}

		return pointsIndex;
	}

	private static void replacer(SpannableStringBuilder sb, int widthSpace,
			int start, int end) {

		// Spaces are inserted before start rather than replacing anything. Zero inserts nothing,
		// which avoids the null sSpacers[0].
		if (widthSpace != 0) {
			sb.replace(start, start, sSpacers[widthSpace]);
		}
	}

	private static void setEmptySpace(SpannableStringBuilder sb, int start, int end) {
		// One character is replaced by one, so offsets and sShift stay valid.
		sb.replace(start, end, EMPTY_SPACE);

	}

	private static void alignmentRow(SpannableStringBuilder sb,
			List<Integer> spaces, int start, int end, float currentWidth,
			float desireWidth, TextPaint paint, boolean lastLineExisted) {
		// Each gap is measured both as rendered and as one plain space at that spot. Example:
		// desireWidth 300, currentWidth 280 and a trailing space 5 wide give widthDif 25 pixels to
		// share out.
		int len = spaces.size();
		if (len == 0) {
			return;
		}

		// a trailing space is not widened but turned into a line break
		if (lastLineExisted)
			len--;

		int[] arraySpacesWidth = new int[len];
		int[] arrayIdentitySpacesWidth = new int[len];

		int i = 0;
		float lastSpaceWidth = 0;
		for (int spaceIndex : spaces) {

			int sWidth = (int) Layout.getDesiredWidth(sb, spaceIndex,
						spaceIndex + 1, paint);

			if (i == len) {
				lastSpaceWidth = sWidth;
				continue;
			}
			int iSpaceWidth = measureSpace(sb, spaceIndex, spaceIndex + 1,
					paint);
			arraySpacesWidth[i] = sWidth;
			arrayIdentitySpacesWidth[i] = iSpaceWidth;

			i++;

		}

		int widthDif = (int) (desireWidth - (currentWidth - lastSpaceWidth));
		int[] toAdd = fillEmptySpace(arraySpacesWidth,
				arrayIdentitySpacesWidth, widthDif);

		int localShift = 0;

		i = 0;
		for (int spaceIndex : spaces) {
			if (lastLineExisted && i == len) {

				setEmptySpace(sb, spaceIndex + localShift ,
						spaceIndex + localShift + 1);

			} else {
				replacer(sb, toAdd[i], spaceIndex + localShift , spaceIndex + localShift + 1);
				localShift += toAdd[i];

			}
			i++;
		}

		sShift += localShift;

	}

	static int measureSpace(SpannableStringBuilder sb, int start, int end,
			TextPaint paint) {
		// A plain space is inserted and then removed, so the text ends unchanged. The space is
		// measured with the styling at that position.
		sb.replace(start, start, IDENTITY_SPACE);
		int sWidth = (int) Layout.getDesiredWidth(sb, start, start + 1, paint);
		sb.delete(start, start + 1);
		return sWidth;
	}

	// repeatedly adds one space to the currently narrowest gap until the width is used up
	static int[] fillEmptySpace(int[] widthArray, int[] identitySpacesWidth,
			int widthForFill) {
		// Ties go to the lowest index, and widthArray is updated in place. Example: gaps of 5 and
		// 5, one-space widths of 5 and 5, and 12 to fill: gap 0 and then gap 1 get a space,
		// leaving 2, which is too little for another, so the result is {1, 1}.
		int size = identitySpacesWidth.length;
		int[] toAdd = new int[size];
		int remain = widthForFill;

		int whoIsMin = 0;

		int[] currentSpacesWidth = widthArray;
		int currentIdentitySpaceWidth = 0;
		int possibleRemain = 0;
		while (true) {
			int minWidth = Integer.MAX_VALUE;
			for (int i = 0; i < size; i++) {
				currentIdentitySpaceWidth = identitySpacesWidth[i];
				possibleRemain = remain - currentIdentitySpaceWidth;

				if (currentSpacesWidth[i] < minWidth && possibleRemain >= 0) {
					minWidth = currentSpacesWidth[i];
					whoIsMin = i;
				}
			}
			if (minWidth == Integer.MAX_VALUE) {
				break;
			}

			remain = possibleRemain;

			toAdd[whoIsMin]++;
			currentSpacesWidth[whoIsMin] += currentIdentitySpaceWidth;
		}
		return toAdd;

	}

	private static void justifyByHeight(SpannableStringBuilder sb,
			StaticLayout layout, int desireHeight) {
		// ascent is negative, so a - d subtracts each line's height and leaves the spare height.
		// Example: a height of 100 with three lines of ascent -20 and descent 5 leaves 25.
		int count = layout.getLineCount();
		if (count > 1) {
			int[] ascentArray = new int[count];
			for (int i = 0; i < count; i++) {
				int a = layout.getLineAscent(i);
				int d = layout.getLineDescent(i);
				int diff = a - d;
				desireHeight += diff;
				ascentArray[i] = a;
			}
			if (desireHeight > 0) {
				sb.setSpan(new MySpan(desireHeight, ascentArray), 0,
						sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private static final String EMPTY_SPACE = "\n";

	// spreads the free height evenly over the gaps between lines
	private static class MySpan implements LineHeightSpan {

		private final int mHeight;
		private final int mSecondAddCount;
		private final int[] mLines;
		private int mCurrentLine = 0;

		MySpan(int height, int[] lines) {

			// The caller checks that count > 1, so there is at least one gap. Example: 25 over two
			// gaps gives 12 per gap with 1 left over.
			mHeight = height / (lines.length - 1);
			mSecondAddCount = height % (lines.length - 1);
			mLines = lines;

		}

		@Override
		public void chooseHeight(CharSequence text, int start, int end,
				int spanstartv, int v, Paint.FontMetricsInt fm) {

			// Each line after the first gets its original ascent minus the share, which pushes it
			// down. The first mSecondAddCount calls take one more pixel.
			if (mCurrentLine > 0) {
				fm.ascent = mLines[mCurrentLine] - mHeight;
			}
			if (mCurrentLine < mSecondAddCount) {
				fm.ascent--;
			}

			mCurrentLine++;
			if (mCurrentLine == mLines.length) {
				mCurrentLine = 0;
			}
		}

	}
}
