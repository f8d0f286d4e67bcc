/*
 * Contract for saving and loading global settings, plus the PAT-required and version checks used
 * alongside them.
 */
package com.galdalin.confluence.snapshots.shared.service.contract;

import com.galdalin.confluence.snapshots.shared.domain.model.settings.GlobalSettings;

public interface GlobalSettingsService {
    void save(GlobalSettings globalSettings);

    GlobalSettings get();

    boolean isPatRequired();

    boolean isConfluence9();
}
