/*
 * A LinearLayout that reads an integer duration from its XML attributes and loads a fade animation
 * when it is inflated. A listener sets the panel to GONE once an animation it is attached to ends.
 * SavedState carries a single int through a Parcel, on top of the superclass state.
 */
package com.mivorio.dev260045.app438101;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleables.SlidingPanel, 0, 0);
        // Index 0 is the first entry of the styleable array. If the XML omits that attribute, 300
        // is used, which matches the field initializer.
        duration = a.getInt(0, 300);
        // Recycling returns the TypedArray to the pool, so it must come after every read from it.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int value;

        private SavedState(Parcel in) {
            super(in);
            // The read order must mirror writeToParcel: the superclass state first, then the int.
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Android uses this static CREATOR field to rebuild SavedState instances, and arrays of
         * them, from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener animationListener=new Animation.AnimationListener() {
        @Override public final void onAnimationStart(Animation a) { }
        @Override public final void onAnimationRepeat(Animation a) { }
        @Override public final void onAnimationEnd(Animation a) {
            // GONE, unlike INVISIBLE, also frees the panel's space in the layout.
            setVisibility(View.GONE);
        }
    };
}
