/*
 * Group search result holding an id and a name, created only through the Lombok builder because
 * the constructor is package-private.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.groups.rest.model;

import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.rest.model.EntityResponse;

import lombok.Builder;
import lombok.Getter;

@Getter
public class GroupResponse implements EntityResponse {
    private String id;
    private String name;
    private final Entities type = Entities.GROUP;

    @Builder
    GroupResponse(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
