/*
 * Upserts LibraryConfig records and looks one up by its Confluence Space, giving an empty Optional
 * when none matches.
 */
package com.galdalin.confluence.snapshots.features.lcd.domain.contract;

import com.galdalin.confluence.snapshots.features.lcd.domain.model.LibraryConfig;
import com.atlassian.confluence.api.model.content.Space;

import java.util.Optional;

public interface LibraryConfigRepository {

    void upsert(final LibraryConfig libraryConfig);

    Optional<LibraryConfig> getLibraryConfigBy(final Space space);
}
