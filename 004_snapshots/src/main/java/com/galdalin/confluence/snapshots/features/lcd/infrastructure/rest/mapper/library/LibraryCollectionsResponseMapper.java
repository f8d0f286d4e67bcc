/*
 * Builds a library's REST response from a library and its collections. The library's id becomes
 * the response id, and each domain collection is converted by the injected collection documents
 * mapper before being added to the same builder.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.library;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.mapper.collection.CollectionDocumentsResponseMapper;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.library.LibraryCollectionsResponse;
import com.galdalin.confluence.snapshots.shared.domain.model.Library;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.springframework.stereotype.Component;

@Component
public class LibraryCollectionsResponseMapper {

    private final CollectionDocumentsResponseMapper collectionMapper;

    public LibraryCollectionsResponseMapper(CollectionDocumentsResponseMapper collectionMapper) {
        this.collectionMapper = collectionMapper;
    }

    public LibraryCollectionsResponse from(@NotNull Library library, @NotNull Collection<com.galdalin.confluence.snapshots.shared.domain.model.Collection> collections){
        LibraryCollectionsResponse.LibraryCollectionsResponseBuilder collectionsBuilder = LibraryCollectionsResponse.builder()
                .id(library.getLibraryId());

        // Each element adds one converted entry, in the iteration order of the given collection.
        // An empty collection yields a response carrying only the id.
        collections.forEach(collection -> collectionsBuilder.collection(collectionMapper.from(collection)));

        return collectionsBuilder.build();
    }
}
