/*
 * Contract for search results that expose an id and a user-or-group type.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.users.search.rest.model;

public interface EntityResponse {

    String getId();

    Entities getType();

    enum Entities {
        USER, GROUP;
    }
}
