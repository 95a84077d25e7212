/*
 * Owns the list that attached core Fragments keep up to date, and exposes it through a wrapper
 * around the framework manager.
 */
package com.fendabex.adiscope.core.support.v4.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity hosting core Fragments on the framework fragment manager.
 */
public class FragmentActivity extends Activity {
    /** Attached core Fragments, kept by Fragment.onAttach/onDetach. */
    final List<Fragment> fragments = new ArrayList<>();

    public FragmentManager getSupportFragmentManager() {
        // Each call makes a new wrapper; all of them share this one list.
        return new FragmentManager(getFragmentManager(), fragments);
    }
}
