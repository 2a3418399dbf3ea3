/*
 * An ImageView that tints its image with a color list taken from XML, applied as a color filter in
 * SRC_IN mode. The list is read once during construction. Whenever the drawable state changes and
 * the list varies by state, the filter is recomputed for the current state, for example to give a
 * different pressed color.
 */
package com.mivorio.dev800077.app920601;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        this.initTint(context, attrSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attrSet, int defStyleAttr) {
        super(context, attrSet, defStyleAttr);
        this.initTint(context, attrSet, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // Uses the color for the current drawable state, falling back to 0 (transparent) when
            // no state matches; SRC_IN keeps the image's alpha and replaces its color.
            this.setColorFilter(tintList.getColorForState(this.getDrawableState(), 0), tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrSet, int defStyleAttr) {
        if (context != null) {
            try {
                TintTypedArray tintTypedArray = TintTypedArray.obtainStyledAttributes(
                    context,
                    attrSet, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource reference is resolved through AppCompatResources; otherwise the
                // attribute is read as an inline color list.
                int resourceId = tintTypedArray.getResourceId(R.styleable.TintableImageView_tintList, 0);
                if (resourceId != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    this.tintList = tintTypedArray.getColorStateList(R.styleable.TintableImageView_tintList);
                }

                // If a lookup above throws, both recycle and applyTint are skipped.
                tintTypedArray.recycle();
                this.applyTint();
            } catch (Resources.NotFoundException ignored) {
                // Missing tint resource: the image stays untinted.
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color in every state, so the filter set
        // during construction stays valid.
        if (this.tintList != null && this.tintList.isStateful()) {
            this.applyTint();
        }
    }
}
