/*
 * Passes mask 63, bits 1 through 32, and turns every recompute into an onChanged call, leaving
 * callers to evaluate getVisibility themselves.
 */
package com.cybetec.ui;

import com.cybetec.model.ExternalVisibility;

public class VisibilityControllerGlobal extends VisibilityController {
    private static final int FLAG = 63;

    public VisibilityControllerGlobal() {
        super(new ExternalVisibility(FLAG));
        init();
    }

    public void onChanged() {
    }

    @Override
    public boolean getVisibility(ExternalVisibility flags) {
        return super.getVisibility(flags);
    }

    @Override
    protected void updateVisibility() {
        onChanged();
    }
}
