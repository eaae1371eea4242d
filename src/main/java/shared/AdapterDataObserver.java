/*
 * Registered on the adapter of an AdapterLinearLayout. onChanged and onInvalidated both make the
 * same populateViews call, so either signal refreshes the layout the same way.
 */
package shared;

import android.database.DataSetObserver;

import com.selvetor.common.ui.AdapterLinearLayout;

/** Rebuilds an AdapterLinearLayout whenever its adapter's data changes. */
public final class AdapterDataObserver extends DataSetObserver {
    public final AdapterLinearLayout layout;

    public AdapterDataObserver(int kind, AdapterLinearLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onChanged() {
        layout.populateViews();
    }

    @Override
    public void onInvalidated() {
        layout.populateViews();
    }
}
