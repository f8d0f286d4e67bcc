/*
 * Contract for search results: an id plus a fixed user-or-group kind.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.rest.model;

public interface EntityResponse {
    String getId();

    Entities getType();

    enum Entities {
        USER, GROUP
    }
}
