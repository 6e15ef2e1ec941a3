/*
 * A LinearLayout that takes an animation duration from its XML attributes, loads a fade animation,
 * and keeps a listener that removes the panel from layout once an animation ends. The constructor
 * fills the duration and animation fields. The nested SavedState carries one int through a Parcel,
 * after the parent state.
 */
package com.mivorio.dev746621.app851884;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Holds 300 only until the constructor overwrites it with the styled value.
     */
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Reads the panel's styled attributes; 300 is used when the duration is not set.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        duration = typedArray.getInt(R.styleable.SlidingPanel_duration, 300);

        // Recycling returns the array to the shared pool, so it is done only after every value has
        // been read.
        typedArray.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE, unlike INVISIBLE, also frees the space the panel took in its parent layout.
            SlidingPanel.this.setVisibility(GONE);
        }
        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel parcel) {
            super(parcel);
            // Reads happen in the same order writeToParcel writes: parent state first, then the
            // int.
            this.savedValue = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState objects from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
