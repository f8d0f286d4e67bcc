/*
 * Wraps collection storage in permission checks before handing off to the repositories. Writes on
 * an existing collection first load it and ask the permission checker about the current user.
 * Update and delete need ownership, while linking and unlinking with libraries need editor rights.
 * Guard helpers gather failure messages into a set, which the caller joins with "; " into one
 * PermissionException. Reads mostly pass straight through, with two exceptions: the library
 * listing first confirms the library exists, and the paged listing attaches a first page of
 * documents to each collection on the page.
 */
package com.galdalin.confluence.snapshots.features.lcd.service;

import com.galdalin.confluence.snapshots.features.lcd.domain.contract.CollectionRepository;
import com.galdalin.confluence.snapshots.features.lcd.domain.contract.DocumentRepository;
import com.galdalin.confluence.snapshots.features.lcd.domain.contract.LibraryRepository;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.CollectionService;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.PermissionException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceNotFoundException;
import com.galdalin.confluence.snapshots.shared.domain.model.paging.NestedPaginationModel;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionType;
import com.galdalin.confluence.snapshots.shared.domain.model.repository.PagingAndSorting;
import com.galdalin.confluence.snapshots.shared.domain.permission.CollectionPermissionChecker;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.contract.UserUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class CollectionServiceImpl implements CollectionService {

    private final CollectionRepository collectionRepository;
    private final LibraryRepository libraryRepository;
    private final DocumentRepository documentRepository;
    private final CollectionPermissionChecker collectionPermissionChecker;

    public CollectionServiceImpl(CollectionRepository collectionRepository,
                                 LibraryRepository libraryRepository,
                                 DocumentRepository documentRepository,
                                 CollectionPermissionChecker collectionPermissionChecker) {
        this.collectionRepository = collectionRepository;
        this.libraryRepository = libraryRepository;
        this.documentRepository = documentRepository;
        this.collectionPermissionChecker = collectionPermissionChecker;
    }

    /**
     * No permission or existence check is done here; saving comes first so that the link step
     * works with a collection already in storage.
     */
    @Override
    public void create(Collection collection, final String libraryId) {
        collectionRepository.save(collection);
        collectionRepository.linkCollectionToLibrary(collection.getCollectionId(), libraryId);
    }

    @Override
    public void update(Collection collection) {
        // Ownership is judged against the stored copy rather than the incoming object, so the
        // check reflects what is already persisted.
        Optional<Collection> optionalStoredCollection = collectionRepository.get(collection.getCollectionId());
        if (!optionalStoredCollection.isPresent()) {
            // The message uses the incoming object's name, which may differ from the stored one.
            throw new ResourceNotFoundException("Collection " + collection.getName() + " not found");
        }
        Collection storedCollection = optionalStoredCollection.get();
        if (collectionPermissionChecker.isUserOwnerOfCollection(UserUtils.getCurrentUser(), storedCollection)) {
            collectionRepository.update(collection);
        } else {
            throw new PermissionException("User " + UserUtils.getCurrentUser().getName() + " does not have permission to update collection " + collection.getName());
        }
    }

    @Override
    public void delete(final String collectionId) {
        // A missing collection yields no errors, so delete still reaches the repository for an id
        // that has no stored collection.
        Set<String> errors = safeGuardDeleteCollection(collectionId);

        if (!errors.isEmpty()) {
            throw new PermissionException(String.join("; ", errors));
        }

        collectionRepository.delete(collectionId);
    }

    /**
     * Returns an empty set when the collection is absent or the current user owns it; otherwise it
     * returns one message naming the user and the collection.
     */
    private Set<String> safeGuardDeleteCollection(String collectionId) {
        Set<String> errorMessages = new HashSet<>();
        final Optional<Collection> collection = collectionRepository.get(collectionId);
        if(collection.isPresent() && !collectionPermissionChecker.isUserOwnerOfCollection(UserUtils.getCurrentUser(), collection.get())) {
            errorMessages.add(
                    "User " + UserUtils.getCurrentUser().getName() + " does not have permission to delete collection " + collection.get().getName() + "."
            );
        }
        return errorMessages;
    }

    /**
     * Unlike getAllAllowedByLibrary, this throws ResourceNotFoundException for an unknown library
     * rather than returning whatever the repository gives.
     */
    @Override
    public List<Collection> getAllByLibrary(@NotNull final String libraryId) {
        final Optional<Library> libraryOptional = libraryRepository.get(libraryId);
        if (!libraryOptional.isPresent()) {
            throw new ResourceNotFoundException("Library " + libraryId + " not found");
        }
        return collectionRepository.getAllByLibrary(libraryId);
    }

    @Override
    public List<Collection> getAllAllowed() {
        return collectionRepository.getAllAllowed();
    }

    @Override
    public List<Collection> getAllAllowedByLibrary(final String libraryId) {
        // Uses the VIEW permission as the filter when the caller names none.
        return getAllAllowedByLibrary(libraryId, PermissionType.VIEW);
    }

    @Override
    public List<Collection> getAllAllowedByLibrary(final String libraryId, PermissionType permissionToApply) {
        return collectionRepository.getAllAllowedByLibrary(libraryId, permissionToApply);
    }

    /**
     * Builds a two-level page. The root page holds the allowed collections, and each collection id
     * maps to the first page of its documents at the default page size, whatever pageable was
     * passed in. That costs one document query per collection, so a page of 20 collections makes
     * 21 repository calls.
     */
    @Override
    public NestedPaginationModel<Collection, Document> getAllAllowed(Pageable pageable) {
        Page<Collection> pagedCollections = collectionRepository.getAllAllowed(pageable);
        NestedPaginationModel.NestedPaginationModelBuilder<Collection, Document> pagedCollectionsAndDocs
                =  NestedPaginationModel.<Collection, Document>builder()
                .rootPage(pagedCollections);
        pagedCollections.forEach((Collection collection) -> pagedCollectionsAndDocs.nestedPage(
                        collection.getCollectionId(),
                        documentRepository.getAllByCollection(collection.getCollectionId(), Pageable.ofSize(PagingAndSorting.DEFAULT_PAGE_SIZE))));
        return pagedCollectionsAndDocs.build();
    }

    @Override
    public Page<Document> getAllowedCollectionDocuments(String collectionId, Pageable pageable) {
        // A missing collection and a disallowed one both return an empty page carrying the
        // caller's pageable, so callers cannot tell them apart and nothing is thrown.
        Optional<Collection> allowedCollection = collectionRepository.getAllowed(collectionId);
        if (allowedCollection.isEmpty()) {
            return Page.empty(pageable);
        } else {
            return documentRepository.getAllByCollection(collectionId, pageable);
        }
    }

    @Override
    public void linkCollectionToLibrary(final String collectionId, final String libraryId) {
        // Only the collection is checked for editor rights, not the library; as with delete, an
        // unknown collection passes the guard.
        Set<String> errors = safeGuardLinkingCollection(collectionId);

        if (!errors.isEmpty()) {
            throw new PermissionException(String.join("; ", errors));
        }

        collectionRepository.linkCollectionToLibrary(collectionId, libraryId);
    }

    /**
     * Shared by link, unlink and unlink-all; returns an empty set when the collection is absent or
     * the user is its editor.
     */
    private Set<String> safeGuardLinkingCollection(String collectionId) {
        Set<String> errorMessages = new HashSet<>();
        final Optional<Collection> collection = collectionRepository.get(collectionId);
        if(collection.isPresent() && !collectionPermissionChecker.isUserEditorOfCollection(UserUtils.getCurrentUser(), collection.get())) {
            errorMessages.add(
                    "User " + UserUtils.getCurrentUser().getName() + " does not have permission to edit collection " + collection.get().getName() + "."
            );
        }
        return errorMessages;
    }

    @Override
    public void unlinkCollectionFromLibrary(final String collectionId, final String libraryId) {
        Set<String> errors = safeGuardLinkingCollection(collectionId);

        if (!errors.isEmpty()) {
            throw new PermissionException(String.join("; ", errors));
        }

        collectionRepository.unlinkCollectionFromLibrary(collectionId, libraryId);
    }

    /**
     * Removes the collection from all its libraries, after the same editor check used for a single
     * unlink.
     */
    @Override
    public void unlinkCollectionFromLibraries(final String collectionId) {

        Set<String> errors = safeGuardLinkingCollection(collectionId);

        if (!errors.isEmpty()) {
            throw new PermissionException(String.join("; ", errors));
        }

        collectionRepository.unlinkCollectionFromLibraries(collectionId);
    }

    /**
     * Pass-through lookups with no permission filtering in this service.
     */
    @Override
    public Set<Collection> resolveCollectionsByName(Set<String> collectionNames) {
        return collectionRepository.resolveCollectionsByName(collectionNames);
    }

    @Override
    public Optional<Collection> getCollectionByName(String collectionName) {
        return collectionRepository.findByName(collectionName);
    }
}
