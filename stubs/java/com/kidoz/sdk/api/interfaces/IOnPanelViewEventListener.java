/* Stand-in for the Kidoz ad SDK's IOnPanelViewEventListener. */
package com.kidoz.sdk.api.interfaces;

public interface IOnPanelViewEventListener {
	void onPanelViewExpanded();

	void onPanelReady();

	void onPanelViewCollapsed();
}
