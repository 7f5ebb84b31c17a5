/*
 * Shows the view, or makes it invisible (value 4) while keeping its layout space, as the result
 * flips.
 */
package com.cybetec.ui;

import android.view.View;

import com.cybetec.model.ExternalVisibility;

public class VisibilityControllerView extends VisibilityController {
    private View mView;

    public VisibilityControllerView(View view, ExternalVisibility flags) {
        super(flags);
        this.mView = view;
        // Runs after mView is set, since init may already call onVisibilityChanged.
        init();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        this.mView.setVisibility(visible ? 0 : 4);
    }
}
