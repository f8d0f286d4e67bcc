/*
 * Tells whether the snapshots app is switched on for a Confluence space by looking up that space's
 * library configuration.
 */
package com.galdalin.confluence.snapshots.shared.service;

import com.galdalin.confluence.snapshots.features.lcd.domain.model.LibraryConfig;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.LibraryService;
import com.galdalin.confluence.snapshots.shared.service.contract.AppStatusService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
@ExportAsService
public class SnapshotsAppStatusService implements AppStatusService {
    private final LibraryService libraryService;

    public SnapshotsAppStatusService(LibraryService libraryService) {
        this.libraryService = libraryService;
    }

    @Override
    public boolean isEnabled(Space space) {
        if (space == null) {
            return false;
        }
        // Builds the API model Space from the core Space by copying id, key and name, the form
        // that getConfig takes.
        com.atlassian.confluence.api.model.content.Space.SpaceBuilder spaceBuilder = com.atlassian.confluence.api.model.content.Space.builder().id(space.getId()).key(space.getKey()).name(space.getName());
        Optional<LibraryConfig> libraryConfig = libraryService.getConfig(spaceBuilder.build());
        // A space with no stored config gets whatever a default-built LibraryConfig reports.
        return libraryConfig.orElse(LibraryConfig.builder().build()).isEnabled();
    }
}
