/*
 * Wraps the framework manager for lookups and transactions, and reads attached fragments from the
 * list the host activity keeps.
 */
package com.fendabex.adiscope.core.support.v4.app;

import java.util.ArrayList;
import java.util.List;

/**
 * The framework fragment manager, seen as core Fragments.
 */
public class FragmentManager {
    private final android.app.FragmentManager manager;
    private final List<Fragment> fragments;

    FragmentManager(android.app.FragmentManager manager, List<Fragment> fragments) {
        this.manager = manager;
        this.fragments = fragments;
    }

    public Fragment findFragmentByTag(String tag) {
        // Null when no fragment has the tag; a framework fragment that is not a core Fragment
        // makes the cast throw ClassCastException.
        return (Fragment) manager.findFragmentByTag(tag);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    /** The attached core Fragments; one added by a transaction not yet run is not listed. */
    public List<Fragment> getFragments() {
        // A copy, so an attach or detach during iteration cannot change what the caller walks.
        return new ArrayList<>(fragments);
    }
}
