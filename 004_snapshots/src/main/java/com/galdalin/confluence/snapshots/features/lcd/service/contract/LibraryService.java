package com.galdalin.confluence.snapshots.features.lcd.service.contract;

import com.galdalin.confluence.snapshots.features.lcd.domain.model.LibraryConfig;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;
import com.atlassian.confluence.api.model.content.Space;

import java.util.List;
import java.util.Optional;

/**
 * Libraries and their per-space setup. resolve only makes sure a library exists. initialise also
 * stores the space config and a default collection. getConfig returns nothing when the space has
 * no config or its library is gone.
 */
public interface LibraryService {

    /**
     * Gets a library by its identifier.
     *
     * @param libraryId id used to reference the library on thrid-party systems.
     */
    Optional<Library> get(String libraryId);

    /**
     * Creates a library if does not exist yet.
     *
     * @param library feature information for the library being created.
     */
    void resolve(Library library);

    /**
     * Initialises the library for a space.
     */
    LibraryConfig initialise(LibraryConfig libraryConfig);

    /**
     * Retrieves the library configuration for a provided space.
     */
    Optional<LibraryConfig> getConfig(Space space);

    /**
     * Lists all the contents (documents) not linked to any collection yet.
     *
     * @param libraryId id owner library that references the library that will be queried for contents not linked yet.
     */
    List<Document> getUnlinkedDocuments(String libraryId);

    /**
     * Lists the collections that are not linked to the library with the provided library ID.
     */
    List<Collection> getUnlinkedCollections(String libraryId);
}
