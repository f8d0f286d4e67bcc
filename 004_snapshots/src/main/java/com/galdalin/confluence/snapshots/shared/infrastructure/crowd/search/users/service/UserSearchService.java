/*
 * Contract for finding Confluence users by a query term while skipping named usernames.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.users.service;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;

public interface UserSearchService {
    List<ConfluenceUser> userSearch(String query, List<String> excludedUsers);
}
