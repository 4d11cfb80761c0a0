package com.vellerio.saydmutawliyousefmp3;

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


    /**
     * Drops the adapter whenever the view leaves its window, so its child views are removed and
     * recycled. A re-attached view needs setAdapter again before it shows anything.
     */
    @Override
    public void onDetachedFromWindow() {
        // Allow super to do what it needs before modifying the adapter
        super.onDetachedFromWindow();

        // Remove the adapter to release all the children
        swapAdapter(null, true);
    }
}
