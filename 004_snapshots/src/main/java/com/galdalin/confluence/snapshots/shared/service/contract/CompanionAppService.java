/*
 * Contract reporting whether the companion app can be used.
 */
package com.galdalin.confluence.snapshots.shared.service.contract;

public interface CompanionAppService {
    boolean isAppAvailable();
}
