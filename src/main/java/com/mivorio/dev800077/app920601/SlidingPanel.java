/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation
 * when it is built, and offers a listener that sets the panel to GONE once an animation ends. Its
 * saved state adds one int to the view's base state, written to and read from a Parcel.
 */
package com.mivorio.dev800077.app920601;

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
     * Starts at 300, and 300 is also the fallback when the XML attribute is absent.
     */
    private int animationDuration = 300;
    private boolean animating = false;

    private Animation fadeAnimation = null;
    // Hides the panel once its animation has finished.
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrSet) {
        super(context, attrSet);

        // Only attributes given directly in XML are read, since the default style attribute and
        // style resource are both 0.
        TypedArray array = context.obtainStyledAttributes(attrSet, R.styleable.SlidingPanel, 0, 0);
        // The array is recycled right after this single read.
        animationDuration = array.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        array.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * The Parcel constructor must read fields in the same order writeToParcel writes them: the
     * base state first, then state.
     */
    static class SavedState extends BaseSavedState {
        /**
         * The framework uses this to rebuild a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int state;

        private SavedState(Parcel parcel) {
            super(parcel);
            this.state = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.state);
        }
    }
}
