/*
 * Contract for storing Collection records keyed by String ids on top of DbRepository. It offers
 * both plain and "allowed" reads, single or paged, and lookups by library or by name. It also
 * covers library links and the removal of a collection's permissions and document memberships.
 * Name resolution takes a set of names and returns a set of collections.
 */
package com.galdalin.confluence.snapshots.features.lcd.domain.contract;

import com.galdalin.confluence.snapshots.shared.domain.contract.repository.DbRepository;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionType;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CollectionRepository extends DbRepository<String, Collection> {

    void update(Collection collection);

    Optional<Collection> getAllowed(String collectionId);

    List<Collection> getAllByLibrary(String libraryId);

    List<Collection> getAllAllowed();

    Page<Collection> getAllAllowed(final Pageable pageable);

    List<Collection> getAllAllowedByLibrary(String libraryId, PermissionType permissionType);

    List<Collection> getUnlinkedCollections(String libraryId);

    void removeCollectionPermissions(String collectionId);

    void removeCollectionFromDocuments(String collectionId);

    Set<Collection> resolveCollectionsByName(Set<String> collectionNames);

    Optional<Collection> findByName(String name);

    void linkCollectionToLibrary(String collectionId, String libraryId);

    void unlinkCollectionFromLibrary(String collectionId, String libraryId);

    void unlinkCollectionFromLibraries(String collectionId);
}
