/*
 * User search result holding an id, username, display name and thumbnail URI. Its type field is
 * fixed to USER, and every other value comes from the package-private builder constructor.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.users.rest.model;

import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.rest.model.EntityResponse;

import java.net.URI;

import lombok.Builder;
import lombok.Getter;

@Getter
public class UserResponse implements EntityResponse {
    private String id;
    private String name;
    private String displayName;
    private URI thumbnailHref;
    private final Entities type = Entities.USER;

    @Builder
    UserResponse(String id, String name, String displayName, URI thumbnailHref) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.thumbnailHref = thumbnailHref;
    }
}
