/* Stand-in for the IMA SDK's ImaSdkSettings: the default settings; the app sets none. */
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkSettings {

	ImaSdkSettings() {
	}
}
