/*
 * Builds an ad style from the attributes of an AdStyle start tag read through an XmlPullParser,
 * with zero and null as the defaults for absent attributes.
 */
package com.cybetec.model.data;

import com.cybetec.util.Utils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AdStyle {

    public int id;
    public String name;
    public String provider;
    public int size;
    public String adId;

    private static final String TAG_ADSTYLE = "AdStyle";

    private static final String ATT_ID = "StyleID";
    private static final String ATT_NAME = "Name";
    private static final String ATT_PROVIDER = "Provider";
    private static final String ATT_SIZE = "Size";
    private static final String ATT_AD_ID = "AndroidAdID";

    private AdStyle() {
    }

    public static AdStyle createFromXml(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        AdStyle result = new AdStyle();

        // If the parser is not on an AdStyle start tag, the default-filled object is returned and
        // the parser is left where it was.
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            if (TAG_ADSTYLE.equals(parser.getName())) {
                result.id = Utils.parseInteger(parser, ATT_ID, 0);
                result.name = Utils.parseString(parser, ATT_NAME, null);
                result.provider = Utils.parseString(parser, ATT_PROVIDER, null);
                result.size = Utils.parseInteger(parser, ATT_SIZE, 0);
                result.adId = Utils.parseString(parser, ATT_AD_ID, null);
                // Moves past the start tag; for an empty element this lands on its end tag.
                parser.nextTag();
            }
        }

        return result;
    }
}
