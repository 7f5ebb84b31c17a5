/*
 * Base for Data items whose tag values come from getExternalTagData, with defaults that report no
 * tag ids, ignore writes and have no SKU or list data. A missing price tag is filled by a portal
 * lookup on the SKU tag.
 */
package com.cybetec.model.data;

import com.cybetec.services.portal.Portal;

import java.util.Collection;
import java.util.HashSet;

// base class for objects: (links, photos, videos and other) from external sources
public abstract class ExternalData extends Data {
	public ExternalData(String articleId) {
		id = articleId;
	}

	abstract protected String getExternalTagData(int tagType);

	@Override
	protected String getTagData(int tagType) {
		String value = getExternalTagData(tagType);
		if (value == null) {
			if (tagType == 17) {
				// price is looked up by SKU once and cached
				if (mPrice == null) {
					// Reads the SKU through this same method; tag 18 is not the price tag, so this
					// recursion goes no deeper.
					String sku = getTagData(18);
					if (sku != null) {
						// Only a non-null result stays cached in mPrice; a null result means the
						// lookup is repeated on the next call.
						mPrice = Portal.getInstance().getProductPrice(sku);
					}
				}
				value = mPrice;
			}
		}
		return value;
	}

	private String mPrice;

	@Override
	protected Collection<Integer> getTagIds() {
		return new HashSet<>();
	}

	@Override
	public void putTagValue(int tagType, String value) {
	}

	@Override
	public SkuResponse getSku() {
		return null;
	}

	@Override
	public ListData getListData(int listId) {
		return null;
	}

	public void addCollection(String collectionId) {
		if (collections.isEmpty()) {
			firstCollection = collectionId;
		}
		collections.add(collectionId);
	}
}
