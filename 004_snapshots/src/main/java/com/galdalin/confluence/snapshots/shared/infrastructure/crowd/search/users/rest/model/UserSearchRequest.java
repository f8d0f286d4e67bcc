/*
 * Input for a user search: a query term plus usernames to leave out, with the builder defaulting
 * the exclusions to an empty list.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.users.rest.model;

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
    @Builder.Default
    private List<String> excludedUsers = Collections.emptyList();
}
