/*
 * Turns a space-bounded REST request into a domain library configuration by resolving the
 * request's space key through Confluence's space service. The built configuration sets only the
 * space; the space is null when no space matches the key, and is left unset when the key is blank.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.library;

import com.galdalin.confluence.snapshots.features.lcd.domain.contract.LibraryConfigMapper;
import com.galdalin.confluence.snapshots.features.lcd.domain.model.LibraryConfig;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.SpaceBoundedRequest;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class LibraryConfigRequestMapper implements LibraryConfigMapper<SpaceBoundedRequest> {
    private final SpaceService spaceService;

    public LibraryConfigRequestMapper(@ComponentImport SpaceService spaceService) {
        this.spaceService = spaceService;
    }

    @Override
    public LibraryConfig from(@NotNull SpaceBoundedRequest model) {
        LibraryConfig.LibraryConfigBuilder libraryConfigBuilder = LibraryConfig.builder();

        // A null, empty or whitespace-only key skips the space service call entirely, so the
        // builder's space is never touched.
        if (StringUtils.isNotBlank(model.getSpaceKey())){
            Optional<Space> spaceOptional = spaceService.find()
                    .withKeys(model.getSpaceKey())
                    .fetch();

            // An unknown key sets the space to null instead of failing, so a missing space is not
            // reported as an error here.
            libraryConfigBuilder.space(spaceOptional.orElse(null));
        }
        return libraryConfigBuilder.build();
    }

}
