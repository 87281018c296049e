/*
 * An ImageView that tints its image with a color filter taken from a ColorStateList for the
 * current drawable state. The list is read from XML in both constructors. A color resource
 * reference is resolved through AppCompatResources; otherwise the attribute is read as a direct
 * color value. setTint can replace the list and mode later. drawableStateChanged applies the tint
 * again whenever the list is stateful.
 */
package com.mivorio.dev260045.app438101;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/*
 * ImageView whose color filter follows a tint color state list.
 */
public class TintableImageView extends ImageView {

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private ColorStateList tintList;
    /**
     * SRC_IN is the mode for a tint loaded from XML until setTint supplies another one.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, AppResources.Styleables.TintableImageView, defStyleAttr, 0);
                // A resource id of 0 means the attribute is absent or is not a reference. The
                // value is then read directly as a color or color list.
                final int tintResId = a.getResourceId(0, 0);
                if (tintResId != 0)
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                else
                    tintList = a.getColorStateList(0);

                a.recycle();

                applyTint();
            }
        }
        catch (Resources.NotFoundException e) { }
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no matching entry in the list falls back to color 0.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        tintMode = mode;

        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        }
        else super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful has the same color in every state, so it is not applied
        // again here.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
