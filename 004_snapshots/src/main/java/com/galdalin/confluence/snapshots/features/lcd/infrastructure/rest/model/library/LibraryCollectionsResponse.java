/*
 * Immutable response pairing an id with its collections; with @Singular the builder takes
 * collections one at a time or in bulk, and gives an empty collection when none are added.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.library;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.collection.CollectionDocumentsResponse;
import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;

import java.util.Collection;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

@Builder
@Getter
public class LibraryCollectionsResponse implements JsonSerializable {

    private final String id;

    @Singular
    private final Collection<CollectionDocumentsResponse> collections;
}
