/*
 * A RecyclerView that drops its adapter when it leaves its window, so the adapter and the item
 * views it still holds are let go on detach; the three constructors only pass through to
 * RecyclerView.
 */
package com.mivorio.dev746621.app851884;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The superclass detach runs first, and the adapter swap then happens on the already
        // detached view.
        super.onDetachedFromWindow();

        // Release the adapter and recycle its views once detached.
        swapAdapter(null, true);
    }
}
