/*
 * Read-only library settings response, built only through the Lombok builder; any field not set
 * there stays null, false or zero.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.library;

import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class LibraryConfigResponse implements JsonSerializable {

    private String libraryId;
    private String spaceKey;
    private boolean enabled;
    private long initialisedTimestamp;
}
