/* Stand-in for the Kidoz ad SDK's FeedButton: a plain square view of the given size; the feed has no content (no ad fills), so a tap opens nothing. */
package com.kidoz.sdk.api;

import android.content.Context;
import android.view.View;

public class FeedButton extends View {
	private final int size;

	public FeedButton(Context context, int size) {
		super(context);
		this.size = size;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}
}
