/*
 * Builds a Data entry from an XML element whose name starts with "_" and reads each attribute into
 * collection membership, named fields or numbered tag values. Tag 18 defines the SKUs and list
 * tags become choice lists. Once all attributes are read, checkCombinations removes choices that
 * no SKU uses, so the parsing order of attributes does not matter. getSku later turns the user's
 * choices back into one SKU code. The price in tag 17 is fetched from Portal on first request and
 * cached in mTags. orderData passes the per-collection order to the caller once.
 */
package com.cybetec.model.data;

import android.util.Pair;

import com.cybetec.AppMessage;
import com.cybetec.field.FieldComboItem;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TemplateData extends Data {
    private static final String ATT_A = "A";
    private static final String ATT_S = "S";
    private static final String ATT_N = "N";
    private static final String ATT_C = "C";
    private static final String ATT_P = "P";

    /**
     * Tag values by id; the letter attributes A, S and N are stored under negative keys so they
     * cannot collide with numeric tag ids.
     */
    private Map<Integer, String> mTags = new LinkedHashMap<Integer, String>();
    private List<Pair<Integer, String>> mOrderInCollections = new ArrayList<Pair<Integer, String>>();
    private Map<Integer, ListData> mListDatas = new HashMap<Integer, ListData>();
    private final List<SkuItem> mSkuList = new ArrayList<SkuItem>();
    /**
     * Tag ids of the SKU options, in the order their values appear in each SkuItem; it stays empty
     * until fillSku meets an entry with option pairs.
     */
    private Integer[] mSkuArgs = new Integer[]{};

    public TemplateData(XmlPullParser xml, EditionModel model) throws XmlPullParserException, IOException {
        this.model = model;
        if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().startsWith("_")) {
            // The element name without its leading "_" becomes the id.
            this.id = xml.getName().substring(1);
            for (int i = 0; i < xml.getAttributeCount(); i++) {
                // Every attribute name carries a one-character prefix that is dropped before
                // matching.
                String attName = xml.getAttributeName(i).substring(1);
                String attValue = xml.getAttributeValue(i);
                if (attName.equals(ATT_C)) {
                    if (attValue != null) {
                        // Example: "News~2;Sport" adds collection "news" with order 2 and "sport"
                        // with order -1, registers the original spelling with the model, and makes
                        // "news" the first collection; a name listed twice is kept once.
                        String[] values = attValue.split(";");
                        for (int j = 0; j < values.length; j++) {
                            String ec = values[j];
                            int ord = -1; // no order specified
                            if (ec.indexOf('~') != -1) {
                                String[] vals = ec.split("~");
                                ec = vals[0];
                                if (vals.length > 1) {
                                    ord = Utils.parseInteger(vals[1], -1);
                                }
                            }
                            model.addCollectionName(ec.toLowerCase(), ec);
                            ec = ec.toLowerCase();
                            if (j == 0) {
                                firstCollection = ec;
                            }
                            if (!collections.contains(ec)) {
                                collections.add(ec);
                                mOrderInCollections.add(new Pair(ord, ec));
                            }
                        }
                    }
                } else if (attName.equals(ATT_A)) {
                    baseId = attValue;
                    // The key is the negated character code, so 'A' (65) is stored under -65.
                    mTags.put(-(int) ATT_A.charAt(0), attValue);
                } else if (attName.equals(ATT_S)) {
                    mTags.put(-(int) ATT_S.charAt(0), attValue);
                } else if (attName.equals(ATT_N)) {
                    mTags.put(-(int) ATT_N.charAt(0), attValue);
                    type = Utils.parseInteger(attValue, 0);
                } else if (attName.equals(ATT_P)) {
                    parentId = attValue;
                } else {
                    int tagId = Utils.parseInteger(attName, -1);
                    if (tagId != -1) {
                        mTags.put(tagId, attValue);
                        // Every numeric attribute is kept in mTags; tag 18 is also parsed into
                        // SKUs and list tags also get a choice list.
                        if (tagId == 18) {
                            fillSku(attValue);
                        } else if (model.isListTagId(tagId)) {
                            ListData listData = createListData(attValue);
                            mListDatas.put(tagId, listData);
                        }
                    }
                }
            }
            checkCombinations();
            // Moves the parser to the next tag after this element's start tag.
            xml.nextTag();
        }
    }

    /**
     * Appends (order, this) to the list for each of this entry's collections in the shared map,
     * creating missing lists; the pending pairs are then cleared, so a second call adds nothing.
     */
    public void orderData(Map<String, List<Pair<Integer, Data>>> inCollections) {
        for (Pair<Integer, String> ec : mOrderInCollections) {
            List<Pair<Integer, Data>> datas = inCollections.get(ec.second);
            if (datas == null) {
                datas = new ArrayList<Pair<Integer, Data>>();
                inCollections.put(ec.second, datas);
            }
            datas.add(new Pair<Integer, Data>(ec.first, this));
        }
        mOrderInCollections.clear();
    }

    @Override
    protected String getTagData(int tagId) {
        String value = mTags.get(tagId);

        // Only tag 17 has a fallback; when no SKU or no price is found, null is returned and
        // nothing is cached, so a later call asks Portal again.
        if (value == null) {
            switch (tagId) {
                case 17: {
                    // price is looked up by the SKU stored in tag 18
                    String sku = getTagData(18);
                    if (sku != null) {
                        Portal portal = Portal.getInstance();
                        value = portal.getProductPrice(sku);
                        if (value != null) {
                            mTags.put(17, value);
                        } else {
                            value = null;
                        }
                    }
                    break;
                }
            }
        }

        return value;
    }

    @Override
    protected Collection<Integer> getTagIds() {
        return mTags.keySet();
    }

    @Override
    public void putTagValue(int tagId, String value) {
        mTags.put(tagId, value);
    }

    /**
     * Format: entries separated by ";", each "sku,tag,value,tag,value…". For example,
     * "X1,5,Red,6,L" has 5 fields, so (5-1)/2 = 2 options: argument tags [5, 6] and values [Red,
     * L]. The argument tags come only from the first entry that has any option pairs, and an odd
     * trailing field is dropped by the integer division.
     */
    private void fillSku(String val) {
        String[] arrays = val.split(";");
        for (int i = 0; i < arrays.length; i++) {
            String[] params = arrays[i].split(",");
            int soSize = (params.length - 1) / 2;
            if (mSkuArgs == null || (mSkuArgs.length == 0 && soSize > 0)) {
                mSkuArgs = new Integer[soSize];
                for (int j = 0; j < soSize; j++) {
                    mSkuArgs[j] = Utils.parseInteger(params[j * 2 + 1], -1);
                }
            }
            SkuItem sku = new SkuItem(params[0]);
            sku.values = new String[soSize];
            for (int j = 0; j < soSize; j++) {
                sku.values[j] = params[j * 2 + 2];
            }
            mSkuList.add(sku);
        }
    }

    /**
     * For each list tag, finds its position in mSkuArgs and keeps only the choices whose name
     * equals the value at that position in at least one SKU; a list tag that is not a SKU argument
     * has all its choices removed. For example, sizes S, M and L with SKUs only in M and L lose S.
     */
    private void checkCombinations() {
        for (Map.Entry<Integer, ListData> ld : mListDatas.entrySet()) {
            int tag = ld.getKey();
            ListData listData = ld.getValue();
            int tagRef = -1;
            if (mSkuArgs != null) {
                for (int i = 0; i < mSkuArgs.length; i++) {
                    if (mSkuArgs[i] == tag) {
                        tagRef = i;
                        break;
                    }
                }
            }
            if (tagRef != -1) {
                // Removals are gathered first and applied after the loop so the set is not changed
                // while it is being iterated.
                Set<FieldComboItem> toDelete = new HashSet<>();
                for (FieldComboItem in : listData.getValuesSet()) {
                    boolean contain = false;
                    for (SkuItem sku : mSkuList) {
                        if (sku.values != null && sku.values.length > tagRef && in.name.equals(sku.values[tagRef])) {
                            contain = true;
                            break;
                        }
                    }
                    if (!contain) {
                        toDelete.add(in);
                    }
                }
                listData.getValuesSet().removeAll(toDelete);
            } else {
                listData.getValuesSet().clear();
            }
        }
    }

    @Override
    public Data.SkuResponse getSku() {
        String[] hints = new String[mSkuArgs.length];
        String[] values = new String[mSkuArgs.length];
        StringBuilder summary = new StringBuilder();
        Data.SkuResponse response = null;
        for (int i = 0; i < mSkuArgs.length; i++) {
            ListData data = mListDatas.get(mSkuArgs[i]);
            hints[i] = data.getHint() != null ? data.getHint() : "";
            String v = null;
            FieldComboItem item = data.getValue();
            if (item != null) {
                v = item.code;
            }
            // The first argument without a choice stops the lookup, and its hint is reported with
            // CART_FILL.
            if (v == null) {
                response = new Data.SkuResponse();
                response.errorExtra = hints[i];
                response.errorMessage = AppMessage.CART_FILL;
                return response;
            }
            values[i] = v;
            if (i > 0) {
                summary.append(", ");
            }
            summary.append(hints[i]).append(": ").append(values[i]);
        }

        for (SkuItem sku : mSkuList) {
            if (sku.values.length == values.length) {
                boolean match = true;
                for (int j = 0; j < mSkuArgs.length; j++) {
                    if (sku.values.length > j) {
                        if (match && values[j].equals(sku.values[j])) {
                            match = true;
                        } else {
                            match = false;
                        }
                    }
                }
                if (match) {
                    response = new Data.SkuResponse();
                    response.value = sku.getSku();
                    response.summary = summary.toString();
                    return response;
                }
            }
        }
        // Every argument has a choice but no SKU matches all of them.
        response = new Data.SkuResponse();
        response.errorMessage = AppMessage.CART_UNAVAILABLE;
        return response;
    }

    /**
     * A leading hint before the first "~" is split off when there is exactly one "~" or more "~"
     * than ";" plus one. For example, "Size~S;M;L" gives hint "Size" and choices S, M and L, "S;M"
     * has no hint, and "A~B~C" gives hint "A" and a single choice "B~C".
     */
    private ListData createListData(String val) {
        ListData data = new ListData();

        int cntTilda = val.length() - val.replaceAll("~", "").length();
        int cntColon = val.length() - val.replaceAll(";", "").length();
        String str = val;

        if (cntTilda == 1 || (cntTilda > cntColon + 1)) {
            int tilda = val.indexOf("~");
            data.setHint(val.substring(0, tilda));
            if (val.length() > tilda) {
                str = val.substring(tilda + 1);
            } else {
                str = "";
            }
        }

        String[] values = str.split(";");
        for (String v : values) {
            data.addValue(new FieldComboItem(v));
        }
        return data;
    }

    @Override
    public ListData getListData(int tagId) {
        return mListDatas.get(tagId);
    }
}
