/*
 * Search result for a user with id, login name, display name and thumbnail link, built through its
 * builder; its type is fixed to USER.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.users.search.rest.model;

import java.net.URI;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class UserResponse implements EntityResponse {

    private String id;
    private String name;
    private String displayName;
    private URI thumbnailHref;
    private final Entities type = Entities.USER;
}
