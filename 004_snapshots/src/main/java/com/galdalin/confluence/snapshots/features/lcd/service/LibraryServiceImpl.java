/*
 * Sets up and reads the library configuration for each space, and passes simple library, document
 * and collection queries on to their repositories. initialise checks the config, then inside one
 * transaction callback it resolves the library, stores the config and creates a default collection
 * named after the space key. That last step is why the collection service and the current-user
 * lookup are injected. getConfig joins the stored config with the library currently held in the
 * library repository. The other public methods are one-line delegations.
 */
package com.galdalin.confluence.snapshots.features.lcd.service;

import com.galdalin.confluence.snapshots.features.lcd.domain.contract.CollectionRepository;
import com.galdalin.confluence.snapshots.features.lcd.domain.contract.DocumentRepository;
import com.galdalin.confluence.snapshots.features.lcd.domain.contract.LibraryConfigRepository;
import com.galdalin.confluence.snapshots.features.lcd.domain.contract.LibraryRepository;
import com.galdalin.confluence.snapshots.features.lcd.domain.model.LibraryConfig;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.CollectionService;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.LibraryService;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceStateException;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.SnapshotsUser;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.contract.UserUtils;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LibraryServiceImpl implements LibraryService {

    private static final Logger log = LoggerFactory.getLogger(LibraryServiceImpl.class);

    private final LibraryRepository libraryRepository;

    private final DocumentRepository documentRepository;

    private final CollectionRepository collectionRepository;

    private final LibraryConfigRepository libraryConfigRepository;

    private final CollectionService collectionService;

    private final TransactionTemplate transactionTemplate;

    private final UserUtils userUtils;

    public LibraryServiceImpl(LibraryRepository libraryRepository,
            DocumentRepository documentRepository,
            CollectionRepository collectionRepository,
            LibraryConfigRepository libraryConfigRepository,
            CollectionService collectionService,
            @ComponentImport TransactionTemplate transactionTemplate,
            UserUtils userUtils) {
        this.libraryRepository = libraryRepository;
        this.documentRepository = documentRepository;
        this.collectionRepository = collectionRepository;
        this.libraryConfigRepository = libraryConfigRepository;
        this.collectionService = collectionService;
        this.transactionTemplate = transactionTemplate;
        this.userUtils = userUtils;
    }

    @Override
    public LibraryConfig initialise(@NotNull LibraryConfig libraryConfig) {
        // This check runs before the transaction starts, so a config without a space fails without
        // touching any repository.
        if (libraryConfig.getSpace() == null) {
            throw new ResourceStateException("Library must be associated to a space");
        }

        return transactionTemplate.execute(() -> {
            var space = libraryConfig.getSpace();
            // A new config is built, and only the space is taken from the argument: enabled is
            // forced to true, the timestamp is the current time, and the library is built from the
            // space id as a string plus the space key.
            var configuredLibrary = LibraryConfig.builder()
                    .enabled(true)
                    .initialisedTimestamp(System.currentTimeMillis())
                    .library(new Library(String.valueOf(space.getId()), space.getKey()))
                    .space(space)
                    .build();
            // The order is: resolve the library, store the config, then create the default
            // collection under that library's id, all in the same callback.
            libraryRepository.resolveLibrary(configuredLibrary.getLibrary());
            this.libraryConfigRepository.upsert(configuredLibrary);
            this.createDefaultCollection(configuredLibrary);
            return configuredLibrary;
        });
    }

    /**
     * Picks a free collection name based on the space key and creates that collection, owned by
     * the current user.
     */
    private void createDefaultCollection(LibraryConfig libraryConfig) {
        String defaultCollectionName = libraryConfig.getSpace().getKey();
        boolean collectionExists = collectionService.getCollectionByName(defaultCollectionName).isPresent();
        String suffix = "";

        // The stream is lazy, so names are tried one at a time from key1 upward and probing stops
        // at the first free one; with DOC and DOC1 taken it tries DOC1, then DOC2, and uses DOC2.
        if (collectionExists) {
            OptionalInt firstAvailableSuffix = IntStream.rangeClosed(1, 100)
                    .filter(suffixAttempt -> collectionService.getCollectionByName(defaultCollectionName + suffixAttempt).isEmpty())
                    .findFirst();
            // If every suffix from 1 to 100 is taken, the suffix stays empty and the plain space
            // key is used.
            suffix = firstAvailableSuffix.isEmpty() ? "" : Integer.toString(firstAvailableSuffix.getAsInt());
        }

        // The owner is the current user, by name and id; the description quotes the space name,
        // and the last two constructor arguments are null.
        var defaultCollection = new Collection(
            new SnapshotsUser(userUtils.getCurrentUserName(), userUtils.getCurrentUserId()),
            defaultCollectionName + suffix,
            "Collection automatically created from '" + libraryConfig.getSpace().getName() + "'",
            null,
            null
        );
        collectionService.create(defaultCollection, libraryConfig.getLibrary().getLibraryId());
    }

    @Override
    public Optional<LibraryConfig> getConfig(Space space) {
        if (space == null) {
            return Optional.empty();
        }

        // The result is empty in three cases: a null space, no stored config, or a stored config
        // whose library id is not found in the library repository.
        var libraryConfig = this.libraryConfigRepository.getLibraryConfigBy(space);
        var library = Optional.<Library>empty();

        if (libraryConfig.isPresent()) {
            library = this.libraryRepository.get(libraryConfig.get().getLibrary().getLibraryId());
        }

        // The library is only present when the config is, so get() here always has a value; the
        // result carries the repository's library with the stored space, enabled flag and
        // timestamp.
        return library.map(value -> LibraryConfig.builder()
                .library(value)
                .space(libraryConfig.get().getSpace())
                .enabled(libraryConfig.get().isEnabled())
                .initialisedTimestamp(libraryConfig.get().getInitialisedTimestamp())
                .build()
        );
    }

    @Override
    public void resolve(Library library) {
        libraryRepository.resolveLibrary(library);
    }

    @Override
    public Optional<Library> get(String libraryId) {
        return libraryRepository.get(libraryId);
    }

    /**
     * Pass-through to the repository; no filtering is added here.
     */
    @Override
    public List<Document> getUnlinkedDocuments(String libraryId) {
        return documentRepository.getUnlinkedDocuments(libraryId);
    }

    @Override
    public List<Collection> getUnlinkedCollections(String libraryId) {
        return collectionRepository.getUnlinkedCollections(libraryId);
    }

}
