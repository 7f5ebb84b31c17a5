/*
 * Decides whether something should show from the bit mask in ExternalVisibility: bit 1 watches the
 * cart, bit 2 a download or upload chosen by downloadType, bit 8 the portal upload, bit 16 the
 * page stack and bit 32 an inspection field. init registers a listener with each source the mask
 * names, seeds cached state and computes once; every later event recomputes, and
 * onVisibilityChanged fires only when the result flips. Subclasses call init after setting their
 * own fields, and destroy unregisters the same listeners.
 */
package com.cybetec.ui;

import android.text.TextUtils;

import com.cybetec.NewManager;
import com.cybetec.cart.Cart;
import com.cybetec.field.FieldCheckBox;
import com.cybetec.field.FieldManager;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.ExternalVisibility;
import com.cybetec.services.portal.Portal;
import com.cybetec.thread.ProgressListener;

public abstract class VisibilityController {
    private Cart.CartListener mCartListener;
    private FieldManager.FieldChangeListener mFieldChangeListener;
    private ExternalVisibility mFlags;
    /**
     * Cached by the cart listener and read by getVisibility.
     */
    private boolean mIsCartEmpty;
    /**
     * Shared by bits 2 and 8; each progress listener sets it on started and finished.
     */
    private boolean mIsInProgress;
    private Environment.OnPageListener mOnPageListener;
    private ProgressListener mProgressListener;
    private ProgressListener mPortalProgressListener;
    /**
     * Starts true, so a first result of true fires nothing and only false calls
     * onVisibilityChanged.
     */
    private boolean mIsVisible = true;

    public VisibilityController(ExternalVisibility flags) {
        this.mFlags = flags;
    }

    protected void init() {
        // A zero mask registers nothing and never computes, so the visibility stays true.
        if (this.mFlags.visibleFlag != 0) {
            if ((this.mFlags.visibleFlag & 1) > 0) {
                this.mCartListener = new Cart.CartListener() {
                    @Override
                    public void onChanged(boolean isEmpty) {
                        VisibilityController.this.mIsCartEmpty = isEmpty;
                        VisibilityController.this.updateVisibility();
                    }
                };
                Cart.getInstance().addNewCartListener(this.mCartListener);
                this.mIsCartEmpty = Cart.getInstance().isEmpty();
            }
            if ((this.mFlags.visibleFlag & 2) > 0) {
                // Type 0 follows a template download and type 2 a media download, both by
                // downloadKey, and type 1 the portal upload; without a key, or for any other type,
                // nothing is registered.
                switch (this.mFlags.downloadType) {
                    case 0:
                        if (this.mFlags.downloadKey != null) {
                            this.mProgressListener = new MyProgressListener(this.mFlags.downloadKey);
                            NewManager.getInstance().addTemplateProgressListener(this.mProgressListener);
                            this.mIsInProgress = NewManager.getInstance().isDownloadTemplateInProgress(this.mFlags.downloadKey);
                            break;
                        }
                        break;
                    case 1:
                        this.mProgressListener = new MyProgressListener(null);
                        Portal.getInstance().addProgressListener(this.mProgressListener);
                        this.mIsInProgress = Portal.getInstance().isUploadInProgress();
                        break;
                    case 2:
                        if (this.mFlags.downloadKey != null) {
                            this.mProgressListener = new MyProgressListener(this.mFlags.downloadKey);
                            MediaManager.getInstance().addDownloadProgressListener(this.mProgressListener);
                            this.mIsInProgress = MediaManager.getInstance().isDownloadInProgress(this.mFlags.downloadKey);
                            break;
                        }
                        break;
                }
            }
            // This keeps its own listener, so one set by bit 2 stays reachable from destroy.
            if ((this.mFlags.visibleFlag & 8) > 0) {
                this.mPortalProgressListener = new MyProgressListener(null);
                Portal.getInstance().addProgressListener(this.mPortalProgressListener);
                // With bits 2 and 8 both set, the portal state read here overwrites the one bit 2
                // just read.
                this.mIsInProgress = Portal.getInstance().isUploadInProgress();
            }
            if ((this.mFlags.visibleFlag & 16) > 0) {
                this.mOnPageListener = new Environment.OnPageListener() {
                    @Override
                    public void onChanged() {
                        VisibilityController.this.updateVisibility();
                    }
                };
                Environment.getInstance().addOnPageListener(this.mOnPageListener);
            }
            if ((this.mFlags.visibleFlag & 32) > 0) {
                this.mFieldChangeListener = new FieldManager.FieldChangeListener() {
                    @Override
                    public void onFieldChanged() {
                        VisibilityController.this.updateVisibility();
                    }
                };
                FieldManager.getInstance().addFieldChangeListener(this.mFieldChangeListener);
            }
            // Computed once after every listener is in place.
            updateVisibility();
        }
    }

    protected void updateVisibility() {
        boolean newVisible = getVisibility(this.mFlags);
        if (this.mIsVisible != newVisible) {
            this.mIsVisible = newVisible;
            onVisibilityChanged(this.mIsVisible);
        }
    }

    /**
     * Conditions are ORed into res, except bit 2, which assigns and so discards bit 1's result.
     * Example: mask 3, cart full, nothing in progress gives false; mask 1 with an empty cart gives
     * true.
     */
    protected boolean getVisibility(ExternalVisibility flags) {
        boolean res = false;
        if ((flags.visibleFlag & 1) > 0 && this.mIsCartEmpty) {
            res = true;
        }
        if ((flags.visibleFlag & 2) > 0) {
            // Under bit 2, an empty cart also counts as a match.
            res = this.mIsCartEmpty || this.mIsInProgress;
        }
        if ((flags.visibleFlag & 8) > 0 && !this.mIsInProgress) {
            res = true;
        }
        if ((flags.visibleFlag & 16) > 0 && Environment.getInstance().getPageStack().isPagePresented(flags.visibleIfOnPage)) {
            res = true;
        }
        if ((flags.visibleFlag & 32) > 0) {
            // A checkbox matches when checked, any other field when its string is non-empty.
            if (flags.inspectionField instanceof FieldCheckBox) {
                if (((FieldCheckBox) flags.inspectionField).isChecked()) {
                    res = true;
                }
            } else if (!TextUtils.isEmpty(flags.inspectionField.getString())) {
                res = true;
            }
        }
        // regularVisibility picks whether a match shows or hides: mask 16 with the page present
        // and regularVisibility false returns false.
        return res ? flags.regularVisibility : !flags.regularVisibility;
    }

    public void onVisibilityChanged(boolean visible) {
    }

    public void onDownloadProgressChanged(int progress) {
    }

    /**
     * destroy picks which manager to unregister from using downloadType, mirroring
     * the choices made in init.
     */
    public void destroy() {
        if (this.mCartListener != null) {
            Cart.getInstance().removeCartListener(this.mCartListener);
        }
        if (this.mProgressListener != null) {
            // Types other than 0 and 2 go to Portal, matching case 1; bit 8's listener is removed
            // separately below.
            if (this.mFlags.downloadType == 0) {
                NewManager.getInstance().removeTemplateProgressListener(this.mProgressListener);
            } else if (this.mFlags.downloadType == 2) {
                MediaManager.getInstance().removeDownloadProgressListener(this.mProgressListener);
            } else {
                Portal.getInstance().removeProgressListener(this.mProgressListener);
            }
        }
        if (this.mPortalProgressListener != null) {
            Portal.getInstance().removeProgressListener(this.mPortalProgressListener);
        }
        if (this.mOnPageListener != null) {
            Environment.getInstance().removeOnPageListener(this.mOnPageListener);
        }
        if (this.mFieldChangeListener != null) {
            FieldManager.getInstance().removeFieldChangeListener(this.mFieldChangeListener);
        }
    }

    /**
     * started and finished flip the shared in-progress flag and recompute; progress only forwards
     * the percent and leaves visibility alone.
     */
    private class MyProgressListener extends ProgressListener {
        public MyProgressListener(String uid) {
            super(uid);
        }

        @Override
        public void started() {
            VisibilityController.this.mIsInProgress = true;
            VisibilityController.this.updateVisibility();
        }

        @Override
        public void progress(int percent) {
            VisibilityController.this.onDownloadProgressChanged(percent);
        }

        @Override
        public void finished() {
            VisibilityController.this.mIsInProgress = false;
            VisibilityController.this.updateVisibility();
        }
    }
}
