/* Stand-in for the recommendations SDK's OBLocalSettings: what register learnt (partner key, app version) and requests carry. */
package com.fentario.OBSDK.Entities;

public class OBLocalSettings {

	private final String partnerKey;
	private final String appVersion;

	public OBLocalSettings(String partnerKey, String appVersion) {
		this.partnerKey = partnerKey;
		this.appVersion = appVersion;
	}

	public String getPartnerKey() {
		return partnerKey;
	}

	public String getAppVersion() {
		return appVersion;
	}
}
