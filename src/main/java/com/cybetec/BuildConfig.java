package com.cybetec;

/** Auto-generated class. Do not modify. */
public final class BuildConfig {

	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "sample.magazine";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "Sample";
	public static final int VERSION_CODE = 19;
	public static final String VERSION_NAME = "4.2";
	public static final String SERVER = "il2.example";
	public static final TemplateMode TEMPLATE = TemplateMode.PUBLISHED;
	public static final boolean OPEN_IN_PORTRAIT = true;
	public static final String PATH_CELL = "sample2/sample/00000000-0000-0000-0000-000000000000/1";
	public static final String PATH_PAD = "sample2/sample/00000000-0000-0000-0000-000000000000/1";

	public static final boolean PDF = false;

	public static final boolean PAYPAL = true;

	public static final String BILLING_KEY = null;

	public static final String FLURRY = null;

	public static final String RADAEE_COMPANY = null;

	public static final String RADAEE_MAIL = null;

	public static final String RADAEE_KEY = null;

	public static final boolean WORK_OFFLINE = false;

	public static final boolean HTML_APP = false;

	public static final String KIDOZ_ID = null;

	public static final String KIDOZ_TOKEN = null;
}
