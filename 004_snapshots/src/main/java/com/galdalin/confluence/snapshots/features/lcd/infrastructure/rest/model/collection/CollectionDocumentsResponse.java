/*
 * Response for a collection with its documents: identity, description, owner, space key,
 * permissions and document entries, all set through the Lombok builder and read through getters.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.collection;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.BaseDocumentResponse;
import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.PermissionResponse;
import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.users.rest.model.UserResponse;

import java.util.Collection;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

@Builder
@Getter
public class CollectionDocumentsResponse implements JsonSerializable {
    private final String id;
    private final String name;
    private final String description;
    private final UserResponse owner;
    private final String spaceKey;
    @Singular
    private final Collection<PermissionResponse> permissions;
    /**
     * Holds entries in the base document form, not the HAL form that has links.
     */
    @Singular
    private final Collection<BaseDocumentResponse> documents;
}
