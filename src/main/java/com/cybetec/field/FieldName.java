/*
 * Defines the named data fields the app knows about, each with a display name, a dollar-wrapped
 * placeholder key and a human-readable description. The constants carry no behaviour; the name,
 * key and desc are fixed once in the constructors. Constants built with only one string get "?" as
 * their description. The name string does not always follow the constant: COUPON_DISCOUNT is named
 * "PromoDiscount" and SESSION_ID keeps its underscore.
 */
package com.cybetec.field;

public enum FieldName
{
	EMAIL("Email", "Email"),
	FIRST_NAME("FirstName", "First name"),
	MIDDLE_NAME("MiddleName", "Middle name"),
	LAST_NAME("LastName", "Last name"),
	BIRTHDAY("Birthday", "Birthday"),
	PHONE("Phone", "Phone number"),
	LOCATION("Location", "Location"),
	ADDRESS("Address", "Street address"),
	CITY("City", "City"),
	STATE("State", "State"),
	ZIP("Zip", "Zipcode"),
	COUNTRY("Country", "Country"),
	USER_NAME("UserName", "User name"),
	PASSWORD("Password", "Password"),
	NEW_PASSWORD("NewPassword", "New Password"),
	CONFIRM_PASSWORD("ConfirmPassword", "Confirm Password"),
	SHIPPING_FIRST_NAME("ShippingFirstName", "Shipping first name"),
	SHIPPING_LAST_NAME("ShippingLastName", "Shipping last name"),
	SHIPPING_PHONE("ShippingPhone", "Shipping phone"),
	SHIPPING_ADDRESS("ShippingAddress", "Shipping street address"),
	SHIPPING_CITY("ShippingCity", "Shipping city"),
	SHIPPING_STATE("ShippingState", "Shipping state"),
	SHIPPING_ZIP("ShippingZip", "Shipping zipcode"),
	SHIPPING_COUNTRY("ShippingCountry", "Shipping country"),
	CARD_TYPE("CardType", "Credit card type"),
	CARD_NUMBER("CardNumber", "Credit card number"),
	CARD_MONTH("CardMonth", "Credit card expiration month"),
	CARD_YEAR("CardYear", "Credit card expiration year"),
	CARD_CVN("CardCVN", "Credit card SVN"),
	DONATIONS("Donations", "Donation organization"),
	SHIPMENT_METHOD("ShipmentMethod", "Shipment method"),
	SHIPMENT("Shipment"),
	TAX("Tax"),
	ORDER_NUMBER("OrderNumber"),
	FINAL_PRICE("FinalPrice"),
	SELECTION_SUMMARY("SelectionSummary"),
	QUANTITY("Quantity"),
	ADD_QUANTITY("AddQuantity"),
	SUB_TOTAL("SubTotal"),
	LINE_SUB_TOTAL("LineSubTotal"),
	GRAND_TOTAL("GrandTotal"),
	TOTAL_QUANTITY("TotalQuantity"),
	NOTES("Notes", "Notes"),
	SEARCH("Search", "Search"),
	COUPON("Coupon", "Coupon"),
	COUPON_DISCOUNT("PromoDiscount", "Coupon discount"),
	FACEBOOK_PICTURE("FacebookPicture"),
	PHOTO("Photo"),
	LAST_ERROR("LastError"),
	DEVICE_ID("DeviceId"),
	VIDEO("Video"),
	URL("URL"),
	SID("SID", "SID"),
	COMMENT_TITLE("CommentTitle", "Comment title"),
	COMMENT("Comment", "Comment"),
	COLLECTION_COUNT("CollectionCount", "Collection Count"),
	EDIT_1("Edit1"),
	EDIT_2("Edit2"),
	EDIT_3("Edit3"),
	EDIT_4("Edit4"),
	EDIT_5("Edit5"),
	NUMBER_1("Number1"),
	NUMBER_2("Number2"),
	NUMBER_3("Number3"),
	NUMBER_4("Number4"),
	NUMBER_5("Number5"),
	CHECKBOX_1("Check1"),
	CHECKBOX_2("Check2"),
	CHECKBOX_3("Check3"),
	CHECKBOX_4("Check4"),
	CHECKBOX_5("Check5"),
	CHECKBOX_6("Check6"),
	CHECKBOX_7("Check7"),
	CHECKBOX_8("Check8"),
	CHECKBOX_9("Check9"),
	CHECKBOX_10("Check10"),
	MEMO_1("Memo1"),
	MEMO_2("Memo2"),
	MEMO_3("Memo3"),
	MEMO_4("Memo4"),
	MEMO_5("Memo5"),
	FREE_MEMORY("FreeMemory"),
	DOWNLOAD_SIZE("DownloadSize"),
	SLIDER_VALUE("SliderValue"),
	DISTANCE_KM("DistanceKm"),
	DISTANCE_MI("DistanceMi"),
	SUBSCRIBER_ID("SubscriberID"),
	RECORD_ID("RecordID"),
	SESSION_ID("SESSION_ID"),
	ADVERTISER_ID("AdvertiserId"),
	RANDOM_NUMBER("RandomNumber");

	/**
	 * This field is separate from the enum's built-in name() method: for FIRST_NAME, name() gives
	 * "FIRST_NAME" while this field holds "FirstName".
	 */
	public final String name;
	public final String key;
	public final String desc;

	/**
	 * Both constructors end here, so key and desc are set for every constant.
	 */
	private FieldName(String name, String desc)
	{
		this.name = name;
		// The key wraps the name in dollar signs, so FIRST_NAME gets "$FirstName$" and
		// COUPON_DISCOUNT gets "$PromoDiscount$".
		this.key = "$" + name + "$";
		this.desc = desc;
	}
	
	/**
	 * The parameter is stored as the name, not the key: TAX gets name "Tax", key "$Tax$" and desc
	 * "?".
	 */
	private FieldName(String key)
	{
		this(key, "?");
	}
}
