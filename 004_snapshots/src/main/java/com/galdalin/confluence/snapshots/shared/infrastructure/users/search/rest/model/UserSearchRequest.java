/*
 * Input for a user search that carries the query text and the usernames to leave out of the
 * results.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.users.search.rest.model;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class UserSearchRequest {

    private String query;
    /**
     * When the builder is not given excluded users, this keeps an empty list instead of null.
     */
    @Builder.Default
    private List<String> excludedUsers = Collections.emptyList();
}
