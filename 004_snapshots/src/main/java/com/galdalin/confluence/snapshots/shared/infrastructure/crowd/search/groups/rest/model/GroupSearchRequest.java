/*
 * Input for a group search: a query term plus group names to leave out, with the builder
 * defaulting the exclusions to an empty list.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.groups.rest.model;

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
public class GroupSearchRequest {
    private String query;
    @Builder.Default
    private List<String> excludedGroups = Collections.emptyList();
}
