package com.cybetec.services.portal;

import android.text.TextUtils;

import com.cybetec.cart.Cart;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.Tag;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks which tag collections are secured and which of them the portal rights currently open,
 * plus the editions opened by unexpired rights.
 */
public class PortalRights {

	private JSONArray mRights;
	private HashMap<String, SecuredTagItem> mSecuredData = new HashMap<String, SecuredTagItem>();
	private List<String> mOpenedEditions = new ArrayList<String>();
	
	public PortalRights() {}
	
	public void clear() {
		mSecuredData.clear();
		mOpenedEditions.clear();		
	}
	
	/**
	 * Returns a copy, so callers cannot change the opened editions list.
	 */
	public List<String> getOpenedEditions() {
		return new ArrayList<String>(mOpenedEditions);
	}
	
	public boolean isEditionOpened(String edition) {
		return mOpenedEditions.contains(edition);
	}
	
	/**
	 * Returns true if there is any secured data.
	 */
	public boolean hasSecuredData() {
		return mSecuredData.size() > 0;
	}
	
	/**
	 * The method checks if specified data item is secured.
	 * @param tagId the id of the tag that contains the item
	 * @param data the data item
	 * @return true if item is secured and there is no rights for it
	 * presented in the portal's rights list.
	 */
	public boolean isDataSecured(int tagId, Data data) {
		boolean result = false;

		// With no secured tags nothing is secured, and a null data item is treated as open.
		if (data != null && hasSecuredData()) {			
			Tag tag = data.model.findTagById(tagId);
			if (tag != null) {				
				// Tag names are keyed with spaces stripped, so "My Tag" and "MyTag" share one
				// entry.
				String tagName = removeSpaces(tag.name);
				SecuredTagItem tagItem = mSecuredData.get(tagName);
				result = tagItem != null && 
						tagItem.isSecured(data);	
			}
		}

		return result;
	}	

	/**
	 * The method checks if secured data item is secured.
	 * @param data the SecuredItem object
	 * @return true if the data item is secured and there is no rights for it
	 * presented in the portal's rights list.
	 */
	public boolean isDataSecured(SecuredItem data) {
		// A null item or an empty secured map gives false; only the branches below can return
		// true.
		boolean result = true;
		if (data != null && hasSecuredData()) {						
			// With no tag name every secured tag is consulted, and one secured match is enough to
			// return true.
			if (data.tagName == null) {
				// the data item is secured if ANY of the tags
				// secures its collection
				boolean secured;
				for (SecuredTagItem tagItem : mSecuredData.values()) {
					secured = tagItem.isSecured(data.collection);
					if (secured) {
						return true;
					}
				}
				result = false;
			}
			else {
				String tagName = removeSpaces(data.tagName);
				SecuredTagItem tagItem = mSecuredData.get(tagName);
				result = tagItem != null && 
						tagItem.isSecured(data.collection);			
			}
		}
		else {
			result = false;
		}
		return result;
	}
	
	private String removeSpaces(String source) {
		return source != null ? source.replaceAll(" ", "") : null;
	}
	
	/**
	 * The method updates the list of the secured tags and their collections.
	 * @param data the list of the items (tags and collections) should be updates
	 */
	public void updateSecuredData(SecuredItem[] data) {		
		boolean changed = false;
		String tagName;		
		SecuredTagItem tagItem;		
		
		for (SecuredItem item : data) {
			// Items without a tag name are ignored, so a collection cannot be secured without a
			// tag.
			if (item.tagName != null) {
				tagName = removeSpaces(item.tagName);
				tagItem = mSecuredData.get(tagName);
				if (tagItem == null) {
					tagItem = new SecuredTagItem();
					mSecuredData.put(tagName, tagItem);
				}
				changed |= tagItem.updateSecuredCollection(item.collection);
			}
		}
		
		if (changed) {
			applyRightsForTags();
		}
	}
	
	/**
	 * Returns true when the rights changed and either the opened editions changed or any secured
	 * data exists; identical rights return false without reapplying.
	 */
	public boolean setRights(JSONArray rights) {
		boolean result = false;
		
		// Rights are stored before applying, because both apply methods read mRights.
		if (!Utils.equalJsons(mRights, rights)) {
			mRights = rights;
			applyRightsForTags();
			boolean editionResult = applyRightsForEditions();			 
			result = editionResult || hasSecuredData();
		}
		
		return result;
	}
	
	/**
	 * Rebuilds the opened editions from rights whose ValidTo is later than now, and returns
	 * whether the list text changed.
	 */
	private boolean applyRightsForEditions() {
		String old = mOpenedEditions.toString();
		mOpenedEditions.clear();
	
		if (mRights != null) {					
			try {	
				// parse opened editions from rights
				JSONObject right;
				long validTo;
				String edition;
				JSONArray permArray;
				JSONObject permArrayItem;
				for (int i = 0; i < mRights.length(); i++) {					
					right = mRights.getJSONObject(i);
					validTo = right.getLong("ValidTo");					
					permArray = right.getJSONArray("Permissions");					
					for (int j = 0; j < permArray.length(); j++) {
						permArrayItem = permArray.getJSONObject(j);					
						edition = null;
						if (permArrayItem.has("Edition")) {
							edition = permArrayItem.getString("Edition");															
						}						
						if (edition != null && validTo > System.currentTimeMillis()) {
							mOpenedEditions.add(edition);
						}
					}					
				}
			}
			catch (JSONException ex) {
				ex.printStackTrace();
			}
		}	
		
		return !old.equals(mOpenedEditions.toString());
	}
	
	/**
	 * Resets every tag to fully protected, then unprotects the collections granted by the rights,
	 * so rights that were removed stop taking effect.
	 */
	private void applyRightsForTags() {
		for (SecuredTagItem tagItem: mSecuredData.values()) {
			tagItem.protectAll();
		}
		
		if (mRights != null) {					
			try {	
				// parse permissions from rights
				JSONObject right;
				long validTo;
				String collection, tagName;
				JSONArray permArray;
				JSONObject permArrayItem;
				SecuredTagItem tagItem;
				for (int i = 0; i < mRights.length(); i++) {					
					right = mRights.getJSONObject(i);
					validTo = right.getLong("ValidTo");					
					permArray = right.getJSONArray("Permissions");					
					for (int j = 0; j < permArray.length(); j++) {
						permArrayItem = permArray.getJSONObject(j);		
						// optString yields an empty string for a missing key, which the empty
						// checks here and in unprotect treat as "all".
						collection = permArrayItem.optString("Collection");
						tagName = removeSpaces(permArrayItem.optString("Tag"));
						// if the tag name is not defined in the token item it means that
						// the item enables for all protected tags
						if (!TextUtils.isEmpty(tagName)) {
							tagItem = mSecuredData.get(tagName);
							if (tagItem != null) {
								tagItem.unprotect(collection, validTo);
							}
						}
						else {
							for (SecuredTagItem item: mSecuredData.values()) {
								item.unprotect(collection, validTo);
							}
						}
					}					
				}
			}
			catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		
		// the secured data has been updated - update Cart
		Cart.getInstance().updatePrices();
	}			
	
	/**
	 * Built from a token of the form "collection/tagId"; either part may be empty, which leaves
	 * that field null.
	 */
	public static class SecuredItem {
		public String collection;
		public String tagName;
		public SecuredItem(String token, EditionModel model) {
			// The token needs a "/" with text after it: "abc" or "abc/" gives a one-element array,
			// and arr[1] then throws.
			String[] arr = token.split("/");			
			if (!TextUtils.isEmpty(arr[0])) {
				collection = arr[0];				
			}
			if (!TextUtils.isEmpty(arr[1])) {
				// find the tag by its id to get the tag name
				int tagId = Utils.parseInteger(arr[1], 0);
				Tag tag = model.findTagById(tagId);
				if (tag != null) {
					tagName = tag.name;
				}
			}			
		}
	}
	
	/**
	 * Collection names are stored lower case, and unprotectedData maps a collection to the expiry
	 * time in milliseconds of its grant.
	 */
	private static class SecuredTagItem {		
		Set<String> protectedCollections = new HashSet<String>();
		HashMap<String, Long> unprotectedData = new HashMap<String, Long>();
		boolean areAllCollectionsProtected;
		
		boolean updateSecuredCollection(String collection) {
			boolean result = false;
			// Once every collection is protected, later calls change nothing and return false.
			if (!areAllCollectionsProtected) {
				// A null collection protects the whole tag, replacing the explicit set.
				if (collection == null) {
					protectedCollections.clear();
					areAllCollectionsProtected = true;
					result = true;
				}
				else if (!protectedCollections.contains(collection.toLowerCase())) {
					protectedCollections.add(collection.toLowerCase());
					result = true;
				}
			}
			return result;
		}
		
		void protectAll() {
			unprotectedData.clear();
		}
		
		void unprotect(String collection, long validTo) {
			// An empty collection grants every explicitly protected collection; when the whole tag
			// is protected that set is empty, so nothing is granted.
			if (TextUtils.isEmpty(collection)) {
				for (String coll: protectedCollections) {
					unprotectedData.put(coll.toLowerCase(), validTo);
				}				
			}
			else {
				unprotectedData.put(collection.toLowerCase(), validTo);
			}
		}		
		
		boolean isSecured(Data data) {			
			long validTo, now = System.currentTimeMillis();
			boolean secured;

			for (String collection: data.collections) {
				collection = collection.toLowerCase();
				if (areAllCollectionsProtected || 
						protectedCollections.contains(collection)) {
					secured = true;
					if (unprotectedData.containsKey(collection) ) {
						validTo = unprotectedData.get(collection);
						// A grant counts only while its expiry is strictly in the future;
						// otherwise the collection stays secured.
						if (validTo > now) {
							secured = false;
						}
					}
					if (secured) {
						return true;
					}
				}
			}
			return false;
		}
		
		boolean isSecured(String collection) {
			long validTo, now = System.currentTimeMillis();			
			boolean secured;

			// A tag protecting all collections has an empty set, so a null collection is reported
			// as open here.
			if (collection == null) {
				// collection is not defined - the data item is protected
				// if ANY of the protected collections is still secured
				for (String protectedCol: protectedCollections) {
					secured = true;
					if (unprotectedData.containsKey(protectedCol) ) {
						validTo = unprotectedData.get(protectedCol);
						if (validTo > now) {
							secured = false;
						}
					}
					if (secured) {
						return true;
					}
				}
				return false;
			}
			else {
				// collection is defined 
				collection = collection.toLowerCase();
				secured = false;
				if (areAllCollectionsProtected || 
						protectedCollections.contains(collection)) {
					secured = true;
					if (unprotectedData.containsKey(collection) ) {
						validTo = unprotectedData.get(collection);
						if (validTo > now) {
							secured = false;
						}
					}					
				}
				return secured;
			}
		}
	}			
}
