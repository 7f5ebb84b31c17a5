package com.cybetec.model;

import com.cybetec.field.FieldCommon;

/**
 * Holds how an element's visibility depends on outside conditions: a regular-visibility switch, a
 * flag word and the data for a download key, a page or an inspection field.
 */
public class ExternalVisibility {
	public static final int PORTAl_UPLOAD = 1;
	public static final int DOWNLOAD = 2;
	public static final int CART_EMPTY = 1;
	public static final int MEDIA_DOWNLOAD = 2;
	public static final int TEMPLATE_DOWNLOAD = 0;
	public static final int NEW_EDITION = 4;
	public static final int SUBMIT_BUTTON = 8;
	public static final int IF_ON_PAGE = 16;
	public static final int INSPECTION_FIELD = 32;

	public boolean regularVisibility;
	public int visibleFlag;
	public String downloadKey;
	public int downloadType;
	public int visibleIfOnPage;
	public FieldCommon inspectionField;

    public ExternalVisibility() {
        regularVisibility = true;
    }

	public ExternalVisibility(int visible) {
        this();
		visibleFlag = visible;
	}

	/**
	 * Flags are combined with OR, so adding NEW_EDITION and then SUBMIT_BUTTON gives 12; adding a
	 * flag twice has no further effect.
	 */
	public void addVisibleFlag(int visibleFlag) {
		this.visibleFlag |= visibleFlag;
	}
}
