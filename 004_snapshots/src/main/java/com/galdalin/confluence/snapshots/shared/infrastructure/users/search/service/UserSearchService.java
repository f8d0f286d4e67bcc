package com.galdalin.confluence.snapshots.shared.infrastructure.users.search.service;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;

/**
 * The maximum of 10 promised below is MAX_USER_RESULTS in CrowdSearchService; change both
 * together.
 */
public interface UserSearchService {

    /**
     * Searches for users based on the query provided by the user, excluding the usernames passed by the args.
     * The method returns always a maximum of 10 users
     *
     * @param query the query to search the users
     * @param usernamesToExclude the usernames to exclude from the search
     * @return the list of {@link ConfluenceUser} filtered.
     */
    List<ConfluenceUser> userSearch(String query, List<String> usernamesToExclude);
}
