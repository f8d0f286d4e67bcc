/*
 * Reports the companion app as always available, exported as an OSGi service under the
 * CompanionAppService interface.
 */
package com.galdalin.confluence.snapshots.shared.service;

import com.galdalin.confluence.snapshots.shared.service.contract.CompanionAppService;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import org.springframework.stereotype.Component;

@Component
@ExportAsService(CompanionAppService.class)
public class SnapshotsCompanionAppService implements CompanionAppService {
    @Override
    public boolean isAppAvailable() {
        return true;
    }
}
