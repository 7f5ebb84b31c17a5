/*
 * Describes an ad to load, with its ad id and two sizes, and the page and article it belongs to. A
 * key built from those three values is used for both equality and toString.
 */
package com.cybetec.model;

import com.google.android.gms.ads.AdSize;

public class LoadAd {
	public static final AdSize BANNER_SMALL = AdSize.BANNER;
	public static final AdSize BANNER_LARGE = new AdSize(360, 50);
	public static final AdSize LIVEBOX_SMALL = new AdSize(310, 175);
	public static final AdSize LIVEBOX_LARGE = new AdSize(350, 197);
	public static final AdSize CUBE = AdSize.MEDIUM_RECTANGLE;
	
	public String adId;
	public AdSize firstAdSize;
	public AdSize secondAdSize;
	private int pageId;
	private String articleId;

    public LoadAd(String adId, int pageId, String articleId) {
        this.adId = adId;
        this.pageId = pageId;
        this.articleId = articleId;
    }

    public String getKey() {
        // Example: page 3, article "a1", ad "x" give "3_a1_x"; a null article appears as "null".
        return pageId + "_" + articleId + "_" + adId;
    }
	
	public boolean equals(Object o) {
		return getKey().equals(((LoadAd)o).getKey());
	}
	
	public String toString() {
		return getKey();
	}
}
