/*
 * Shows every item of a BaseAdapter as a child of a vertical LinearLayout, without recycling
 * views. setAdapter moves the shared observer from the old adapter to the new one and then
 * rebuilds the children with populateViews.
 */
package com.selvetor.common.ui;

import shared.AdapterDataObserver;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public final class AdapterLinearLayout extends LinearLayout {
    public static final int STABILITY = 0;
    public BaseAdapter adapter;
    public final AdapterDataObserver adapterObserver = new AdapterDataObserver(4, this);

    public AdapterLinearLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Drops all children and inflates each item again, passing null as the convertView so no
     * earlier view is reused. With a null adapter the layout is simply left empty.
     */
    public final void populateViews() {
        removeAllViews();
        Adapter current = adapter;
        if (current == null) return;
        int count = current.getCount();
        for (int i = 0; i < count; i++) addView(current.getView(i, null, this));
        requestLayout();
    }

    public final BaseAdapter getAdapter() {
        return adapter;
    }

    /**
     * The old adapter is unregistered first so that its later changes no longer trigger a rebuild.
     * Passing null clears the children.
     */
    public final void setAdapter(BaseAdapter adapter) {
        BaseAdapter old = this.adapter;
        AdapterDataObserver observer = this.adapterObserver;
        if (old != null) old.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        populateViews();
    }
}
