package com.cybetec.model.data;

import android.text.TextUtils;

import com.cybetec.AppMessage;
import com.cybetec.NewManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

// base class for objects used in lists (articles, links, photos, videos and other)
public abstract class Data {
	static public final int
		DYNAMIC_RECORD = 0,
		CONTROL_RECORD = 1,
		STATIC_RECORD = 2;

	public String id;
	public String baseId;
	public String parentId;
	public List<String> collections = new ArrayList<>();
	public String firstCollection;
	public int type = DYNAMIC_RECORD;	// DYNAMIC_RECORD, CONTROL_RECORD, STATIC_RECORD
	public EditionModel model;

	//-----------------------------------------------------------------------------

	@Override
	public boolean equals(Object o) {
		// Equality rests only on id, so two records with the same id are equal even across
		// subclasses; two null ids are also equal.
		return o instanceof Data && TextUtils.equals(((Data)o).id, id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	abstract protected Collection<Integer> getTagIds();
	abstract protected String getTagData(int tagType);

	/**
	 * Returns null when the portal marks this tag as secured for this record, so callers cannot
	 * tell secured from absent.
	 */
	public String getTagValue(int tagType) {
		return Portal.getInstance().isDataSecured(tagType, this) ? null : getTagData(tagType);
	}

	public String getTagValueEvenIfSecured(int tagType) {
		return getTagData(tagType); // without security check
	}

	/**
	 * Missing, secured or unparsable values all come back as 0.
	 */
	public float getTagFloatValue(int tagType) {
		String value = getTagValue(tagType);
		return value != null ? Utils.parseFloat(value, 0) : 0;
	}

	abstract public void putTagValue(int tagType, String value);

	// returns values only of tags that exist in this article
	// caller also know which tags were successfully added as list size not equal to set size
	public List<String> getTagValues(Set<Integer> set) {
		List<String> texts = new ArrayList<>();
		for (Integer t : set) {
			String text = getTagValue(t);
			if (text != null) {
				texts.add(text);
			}
		}
		Collections.reverse(texts);
		return texts;
	}

	public String getTitle() {
		return getTagValueEvenIfSecured(3);
	}

	public String getUrl() {
		return getTagValueEvenIfSecured(15);
	}

	/**
	 * Tag 21 wins when nonzero; otherwise tag 20 is used, so a real price of 0 in tag 21 also
	 * falls back.
	 */
	public float getPrice() {
		float f = getTagFloatValue(21);
		if (f == 0) {
			f = getTagFloatValue(20);
		}
		return f;
	}

	/**
	 * Only tags of type 0 or 5 are searched. A tag matches only when every pattern finds a match
	 * in its value; an empty pattern list never matches.
	 */
	public boolean isPatternMatched(List<Pattern> list) {
		for (int tagId : getTagIds()) {
			Tag tag = model.findTagById(tagId);
			if (tag != null && (tag.type == 0 || tag.type == 5)) {
				String value = getTagValue(tagId);
				boolean b = false;
				if (value != null) {
					for (Pattern p : list) {
						b = p.matcher(value).find();
						if (!b) {
							// all patterns must be matched
							break;
						}
					}
					if (b) {
						// one article can be found in more than 1 tags
						// we must find patterns only once
						return true;
					}
				}
			}
		}
		return false;
	}

	abstract public ListData getListData(int listId);

	/**
	 * Adds the item to a collection; the first one added becomes its first collection.
	 */
	public void addCollection(String collectionId) {
		if (collections.isEmpty()) {
			firstCollection = collectionId;
		}
		collections.add(collectionId);
	}

	static public class SkuResponse {
		public String summary;
		public String value;
		public String errorExtra;
		public AppMessage errorMessage;
	}

	abstract public SkuResponse getSku();

	public boolean belongsToCollection(List<String> ids) {
		return Utils.intersect(collections, ids);
	}

	/**
	 * Returns the first tag of type 2 or 3 that has a value, in getTagIds order, or -1 if none
	 * does.
	 */
	public int getFirstMediaTag() {
		// first image/video on article
		for (int tagId : getTagIds()) {
			Tag tag = model.findTagById(tagId);
			if (tag != null && (tag.type == 3 || tag.type == 2)) {
				String s = getTagValue(tagId);
				if (s != null) {
					return tagId;
				}
			}
		}
		return -1;
	}

	/**
	 * Tag 30 holds ";"-separated parts passed on to the location service; a missing or secured
	 * value throws here.
	 */
	public float getDistance(boolean miles) {
		String location = getTagValue(30);
		String[] temp = location.split(";");
		return NewManager.getInstance().getLocationService().distanceToObject(temp, miles);
	}
}
