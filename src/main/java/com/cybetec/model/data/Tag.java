/*
 * Turns one XML pull-parser element into a Tag whose public fields hold its number, name and
 * display type.
 */
package com.cybetec.model.data;

import com.cybetec.util.Utils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A data tag of the template, read from a single Tag element inside Tags:
 * &lt;Tag TagID="3" Name="Title" Type="0"/&gt;. The id is the tag number used in data records
 * and by articles (DT); the type says how its values are shown (0 text, 1 picture, 2 video,
 * 3 audio, 4 web page, 5 HTML, 6 list, 7 remote video, 8 PDF, 9 EPUB).
 */
public final class Tag {

	public int id;
	public int type;
	public String name;

	private static final String TAG_TAG = "Tag"; //$NON-NLS-1$

	private static final String ATT_ID = "TagID"; //$NON-NLS-1$
	private static final String ATT_NAME = "Name"; //$NON-NLS-1$
	private static final String ATT_TYPE = "Type"; //$NON-NLS-1$

	/**
	 * Private, so createFromXml is the only way to get an instance.
	 */
	private Tag() {
	}

	/**
	 * Reads a Tag start tag and leaves the parser on its end tag. Any other event or element gives
	 * null and the parser is not moved. A missing TagID gives -1, a missing Type 0 (text) and a
	 * missing Name an empty name.
	 */
	public static Tag createFromXml(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Tag result = null;
		if (parser.getEventType() == XmlPullParser.START_TAG && TAG_TAG.equals(parser.getName())) {
			result = new Tag();
			// Attributes are read while the parser still sits on the start tag; after nextTag they
			// are no longer available.
			result.id = Utils.parseInteger(parser, ATT_ID, -1);
			result.name = Utils.parseString(parser, ATT_NAME, ""); //$NON-NLS-1$
			result.type = Utils.parseInteger(parser, ATT_TYPE, 0);
			// nextTag skips whitespace and stops at the next start or end tag, throwing on text,
			// so this reaches the Tag end tag only when the element has no children.
			parser.nextTag();
		}
		return result;
	}
}
