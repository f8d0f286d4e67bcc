package com.galdalin.confluence.snapshots.features.lcd.service.contract;

import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.paging.NestedPaginationModel;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionType;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Collection operations for libraries, with collections and libraries referenced by string ids.
 * Methods named "allowed" limit results to the current user, while getAllByLibrary and
 * getCollectionByName make no such limit in their contract. The deprecated getAllAllowed() spans
 * all libraries, and its pageable overload caps the documents returned per collection rather than
 * the collections.
 */
public interface CollectionService {

    /**
     * Creates a new collection into the library.
     *
     * @param collection feature information for the collection being created.
     * @param libraryId  id owner library on which the collection will be created.
     */
    void create(Collection collection, String libraryId);

    /**
     * Lists all the collections on the given library
     *
     * @param libraryId id owner library that references which collections will be returned.
     */
    List<Collection> getAllByLibrary(String libraryId);


    /**
     * Removes a collection from the library.
     *
     * @param collectionId id of the collection from the library.
     */
    void delete(String collectionId);

    /**
     * Updates a collection information on the library.
     *
     * @param collection feature information for the collection being updated.
     */
    void update(Collection collection);

    /**
     * Lists all the collections information allowed to the user from all libraries.
     */
    @Deprecated
    List<Collection> getAllAllowed();

    /**
     * Lists all the collections information allowed to the user for specific library.
     *
     * @param libraryId id owner library that references whose collections will be returned.
     */
    List<Collection> getAllAllowedByLibrary(String libraryId);

    /**
     * Lists all the collections information with given permission type allowed to the user for specific library.
     *
     * @param libraryId id owner library that references whose collections will be returned.
     * @param permission type of permission to query
     */
    List<Collection> getAllAllowedByLibrary(String libraryId, PermissionType permission);

    /**
     * Lists all the collections information allowed to the user, retrieving only the first X documents per collection.
     *
     * @param pageable the pagination request to return the max number of documents per collection.
     * @return nested set of collections and their documents.
     */
    NestedPaginationModel<Collection, Document> getAllAllowed(Pageable pageable);

    /**
     * Lists a pageable set of the documents information a user is allowed a view from a collection.
     *
     * @param pageable the pagination request.
     * @return page of documents.
     */
    Page<Document> getAllowedCollectionDocuments(String collectionId, Pageable pageable);

    /**
     * Link a collection to a library.
     *
     * @param collectionId id of a collection.
     * @param libraryId id of a library.
     */
    void linkCollectionToLibrary(String collectionId, String libraryId);

    /**
     * Unlinks a collection from a library.
     *
     * @param collectionId id of a collection.
     * @param libraryId id of a library.
     */
    void unlinkCollectionFromLibrary(String collectionId, String libraryId);

    /**
     * Unlinks a collection from all libraries.
     */
    void unlinkCollectionFromLibraries(String collectionId);

    /**
     * Given a set of collection names, return the corresponding collections if they exist. This function does not
     * create any new collections.
     */
    Set<Collection> resolveCollectionsByName(Set<String> names);

    /**
     * LibraryServiceImpl treats an empty result as the name being free for a new default
     * collection, so the lookup must match exact names.
     */
    Optional<Collection> getCollectionByName(String name);
}
