/*
 * Reports SDK initialization as one boolean; Harness.initialize passes result::set as this
 * listener.
 */
package com.fendabex.adiscope.listener;

public interface AdiscopeInitializeListener {

    void onInitialized(boolean isSuccess);
}
