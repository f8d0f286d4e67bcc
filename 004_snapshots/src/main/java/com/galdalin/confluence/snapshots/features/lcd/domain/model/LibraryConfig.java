/*
 * Value holder created through Lombok's builder and read through generated getters, with no
 * setters. It ties a Library to a Confluence Space, an enabled flag and an initialisation
 * timestamp.
 */
package com.galdalin.confluence.snapshots.features.lcd.domain.model;

import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;
import com.atlassian.confluence.api.model.content.Space;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class LibraryConfig implements JsonSerializable {

    private Library library;
    private Space space;
    private boolean enabled;
    private long initialisedTimestamp;
}
