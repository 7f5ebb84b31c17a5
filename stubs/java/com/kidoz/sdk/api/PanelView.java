/* Stand-in for the Kidoz ad SDK's PanelView: a plain empty view; no ad fills, so it never reports ready and stays collapsed. */
package com.kidoz.sdk.api;

import android.content.Context;
import android.widget.FrameLayout;

import com.kidoz.sdk.api.interfaces.IOnPanelViewEventListener;

public class PanelView extends FrameLayout {
	private IOnPanelViewEventListener listener;

	public PanelView(Context context) {
		super(context);
	}

	public void setOnPanelViewEventListener(IOnPanelViewEventListener listener) {
		this.listener = listener;
	}

	/** Without content the panel is never ready, so it does not expand. */
	public void expandPanelView() {
	}
}
