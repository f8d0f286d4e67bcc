/*
 * Contract for finding groups by a query term while skipping named groups.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.groups.service;

import com.atlassian.crowd.embedded.api.Group;

import java.util.List;

public interface GroupSearchService {
    List<Group> groupSearch(String query, List<String> excludedGroups);
}
