/*
 * Fragment base with one required hook, refresh, and optional item hooks that do nothing by
 * default. onItemChanged forwards to removeItem, so a subclass that overrides only removeItem
 * already drops changed rows.
 */
package com.fendabex.adiscope.core.offerwall.adv.list;

import com.fendabex.adiscope.core.model.adv.OfferwallItem;
import com.fendabex.adiscope.core.support.v4.app.Fragment;

/**
 * Base of the offerwall tab fragments that AdvancedOfferwallActivity refreshes and tells about
 * removed or replaced items.
 */
public abstract class BaseOfferwallFragment extends Fragment {

    /**
     * Re-reads the activity's lists.
     */
    public abstract void refresh();

    /**
     * Drops one row; lists that hold removable rows override this.
     */
    public void removeItem(OfferwallItem item) {
    }

    /**
     * Empty default; a subclass that does not override it ignores the call.
     */
    public void onItemSelected(OfferwallItem item) {
    }

    /**
     * Called by the activity when an item was removed or replaced, so the row leaves the list.
     */
    public void onItemChanged(OfferwallItem item) {
        removeItem(item);
    }
}
