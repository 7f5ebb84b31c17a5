/*
 * Holds one text style read from a Style XML element and prefixes text with a right-to-left mark
 * when its reading direction calls for one. createFromXml fills the fields from attributes and
 * advances the parser. Any other element leaves the defaults.
 */
package com.cybetec.model.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.cybetec.Fonts;
import com.cybetec.util.Utils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class FontStyle {

	static public final float FONT_SIZE_MULTIPLIER = 1.5f;
	static private final String TAG_STYLE = "Style";
	static public final int TEXT_READING_AUTO = -1; // original text
	static public final int TEXT_READING_LTR = 0; // left to right
	static public final int TEXT_READING_RTL = 1; // right to left

	public int id;
	public boolean underline;
	public int faceStyle;
	public Typeface typeface;
	public float size;
	public String name;
	public int color;
	public int textReading;
	public boolean fontResize;
	private boolean patched;

	private FontStyle() {}

	public String applyTextReading(CharSequence text) {
		return getReadingCharacter(text, textReading) + text;
	}

	public String getReadingCharacter(CharSequence text, int textReading) {
		if (textReading == TEXT_READING_RTL) {
			// With RTL forced, the mark is added unless the font is patched and the text is
			// already RTL; a patched font given left-to-right text still gets it.
			if (!patched || Utils.isLTR(text)) {
				return "\u200F";
			} else {
				return ""; // patched font with RTL text needs no mark
			}
		}
		if (textReading == TEXT_READING_AUTO && Utils.isRTL(text)) {
			return "\u200F";
		}
		return "";
	}

	static public FontStyle createFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		FontStyle style = new FontStyle();
		// On any other event or element, the style keeps id 0, null name, zero size and
		// textReading 0, which is TEXT_READING_LTR.
		if (parser.getEventType() == XmlPullParser.START_TAG) {
			if (TAG_STYLE.equals(parser.getName())) {
				style.id = Utils.parseInteger(parser, "StyleID", 0);
				style.name = Utils.parseString(parser, "Name", null);
				// The parsed dimension is scaled by 1.5, so 12 becomes 18.
				style.size = Utils.parseDimension(parser, "Size") * FONT_SIZE_MULTIPLIER;
				style.underline = Utils.parseInteger(parser, "Underline", 0) > 0;
				boolean fontBold = Utils.parseInteger(parser, "Bold", 0) > 0;
				boolean fontItalic = Utils.parseInteger(parser, "Italic", 0) > 0;
				if (fontBold && fontItalic) {
					style.faceStyle = Typeface.BOLD_ITALIC;
				} else if (fontBold) {
					style.faceStyle = Typeface.BOLD;
				} else if (fontItalic) {
					style.faceStyle = Typeface.ITALIC;
				} else {
					style.faceStyle = Typeface.NORMAL;
				}
				String face = Utils.parseString(parser, "FaceAndroid", null); // android specific
				if (face == null) {
					face = Utils.parseString(parser, "Face", null);
				}
				style.typeface = Fonts.findFont(face, fontBold);

				style.patched = "FbMetali".equals(face) || "FbMetaliBold".equals(face);
				style.color = Utils.parseColor(parser, "Color", Color.BLACK, "FontAlpha", 255);
				style.textReading = Utils.parseInteger(parser, "TextReading", TEXT_READING_AUTO);
				style.fontResize = Utils.parseInteger(parser, "FontResize", 1) > 0;

				// Moves the parser past this element so the caller continues from the next tag.
				parser.nextTag();
			}
		}
		return style;
	}
}
