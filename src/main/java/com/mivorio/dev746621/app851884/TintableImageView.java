/*
 * An ImageView that tints its drawable through a color filter built from a ColorStateList given by
 * a tint XML attribute, blended with SRC_IN by default. The color is picked for the view's current
 * drawable state and picked again on each state change when the list is stateful, such as for
 * pressed. setTint swaps both the list and the blend mode at runtime, and passing a null list
 * clears the filter.
 */
package com.mivorio.dev746621.app851884;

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
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void loadAttributes(Context ctx, AttributeSet attrs, int defStyleAttr) {
        // With a null context no attributes are read, and tintList stays null, so the image is not
        // tinted.
        if (ctx != null) {
            try {
                // The tint attribute is read both as a resource id and as a color.
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(ctx, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int resourceId = array.getResourceId(R.styleable.TintableImageView_tint, 0);

                // A resource id of 0 means the attribute is not a reference, so it is read as an
                // inline color instead.
                if (resourceId != 0) {
                    // AppCompat-specific addition to the framework's behavior
                    tintList = AppCompatResources.getColorStateList(ctx, resourceId);
                } else {
                    tintList = array.getColorStateList(R.styleable.TintableImageView_tint);

                }

                // The array is recycled before the tint is applied, since applyTint reads only the
                // fields.
                array.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {
                // do nothing
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A stateless list gives the same color in every state, so it is not applied again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        if (tintList != null) {
            // When no state matches, the fallback color is 0, which is fully transparent. Under
            // SRC_IN the output alpha is the color's alpha, 0, times the drawable's alpha, so the
            // image disappears.
            super.setColorFilter(
                    tintList.getColorForState(getDrawableState(), 0),
                    tintMode
            );
            invalidate();
        } else {
            // A null list is handled here because applyTint does nothing on null, which would
            // leave the old filter in place.
            super.clearColorFilter();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            setColorFilter(
                    tintList.getColorForState(getDrawableState(), 0),
                    tintMode
            );
        }
    }
}
