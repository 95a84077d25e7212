/*
 * Callback for a unit-status query; check error before reading the flags of status.
 */
package com.fendabex.adiscope.model;

import com.fendabex.adiscope.AdiscopeError;

/** error is null on success; on failure status is an empty UnitStatus. */
public interface IUnitStatus {

    void onResult(AdiscopeError error, UnitStatus status);
}
