/*
 * RecyclerView that removes its adapter whenever it is detached from a window.
 */
package com.mivorio.dev800077.app920601;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The parent's detach runs first. Passing true to swapAdapter also removes and recycles
        // the views already shown.
        super.onDetachedFromWindow();

        //drop the adapter once the view is detached
        swapAdapter(null, true);
    }

}
