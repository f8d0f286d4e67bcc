/*
 * Search result for a group, built through its builder, that carries only the group id.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.users.search.rest.model;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class GroupResponse implements EntityResponse {

    private String id;
    /**
     * Final with an initializer, so the builder cannot change it and every instance reports GROUP.
     */
    private final Entities type = Entities.GROUP;
}
