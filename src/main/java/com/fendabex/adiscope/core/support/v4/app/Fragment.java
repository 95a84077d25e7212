/*
 * Adds itself to its host's fragments list on attach and removes itself on detach; that list is
 * what FragmentManager.getFragments reports.
 */
package com.fendabex.adiscope.core.support.v4.app;

import android.app.Activity;
import android.content.Context;

/**
 * A framework fragment that its FragmentActivity lists while attached (getFragments).
 */
public class Fragment extends android.app.Fragment {

    /** The host activity; the framework method exists only from API 23. */
    @Override
    public Context getContext() {
        // Null while the fragment is not attached.
        return getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a FragmentActivity keeps no list, so the fragment is simply not
        // tracked.
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).fragments.add(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof FragmentActivity) {
            ((FragmentActivity) getActivity()).fragments.remove(this);
        }
    }
}
