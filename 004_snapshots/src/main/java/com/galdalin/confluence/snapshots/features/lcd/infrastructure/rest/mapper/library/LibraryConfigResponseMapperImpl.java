/*
 * Copies a domain library configuration into its REST response, leaving unset any field whose
 * source is missing.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.library;

import com.galdalin.confluence.snapshots.features.lcd.domain.model.LibraryConfig;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.library.LibraryConfigResponse;

import org.springframework.stereotype.Component;

@Component
public class LibraryConfigResponseMapperImpl implements LibraryConfigResponseMapper<LibraryConfig> {

    @Override
    public LibraryConfigResponse from(LibraryConfig input){
        LibraryConfigResponse.LibraryConfigResponseBuilder builder = LibraryConfigResponse.builder();

        // A null input yields a response built with no fields set, rather than an exception.
        if(input!=null) {
            builder.enabled(input.isEnabled());
            builder.initialisedTimestamp(input.getInitialisedTimestamp());

            // The library id and space key are copied only when a library is attached, while the
            // enabled flag and timestamp are copied for any non-null input.
            if (input.getLibrary() != null) {
                builder.libraryId(input.getLibrary().getLibraryId());
                builder.spaceKey(input.getLibrary().getSpaceKey());
            }
        }

        return builder.build();
    }

}
