/*
 * Flat JSON form of a library configuration that holds the library id, the enabled flag and the
 * initialised timestamp, built either from a LibraryConfig or from the three values directly.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model;

import com.galdalin.confluence.snapshots.features.lcd.domain.model.LibraryConfig;
import com.galdalin.confluence.snapshots.shared.domain.contract.JsonDeserializable;
import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * force = true lets the no-argument constructor set the final fields to null, false and 0, so a
 * bare instance starts with those values.
 */
@Getter
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class LibraryConfigJsonEntity implements JsonSerializable, JsonDeserializable {
    private final String libraryId;
    private final boolean enabled;
    private final long initialisedTimestamp;

    /**
     * Only the library's id is copied, not the library object itself.
     */
    public LibraryConfigJsonEntity(LibraryConfig libraryConfig) {
        this.libraryId = libraryConfig.getLibrary().getLibraryId();
        this.enabled = libraryConfig.isEnabled();
        this.initialisedTimestamp = libraryConfig.getInitialisedTimestamp();
    }
}
