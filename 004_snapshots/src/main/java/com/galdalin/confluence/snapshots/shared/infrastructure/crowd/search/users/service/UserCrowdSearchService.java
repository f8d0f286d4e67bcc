/*
 * Finds active Crowd users whose username or display name contains a trimmed query term of at
 * least three characters, and returns the matching Confluence users. The query is validated
 * through CrowdUtil, and the restrictions are AND-combined into a UserQuery run on CrowdService.
 * Excluded usernames are then filtered out, and each remaining Crowd user is looked up again by
 * name through UserAccessor.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.users.service;

import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.utils.CrowdUtil;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class UserCrowdSearchService implements UserSearchService {

    private static final int CHARS_TO_START_SEARCH = 3;
    protected static final int MAX_USER_RESULTS = 10;
    private final CrowdService crowdService;
    private final UserAccessor userAccessor;

    public UserCrowdSearchService(@ComponentImport CrowdService crowdService,
                           @ComponentImport UserAccessor userAccessor) {
        this.crowdService = crowdService;
        this.userAccessor = userAccessor;
    }

    @Override
    public List<ConfluenceUser> userSearch(String query, List<String> excludedUsers) {
        // The query is trimmed before its length is checked, so a null or whitespace-only query
        // throws ValidationException; the same trim is repeated below to build the term itself.
        CrowdUtil.validateCharsToStartSearch(StringUtils.trimToEmpty(query), CHARS_TO_START_SEARCH);
        List<String> usersToExclude = excludedUsers != null ? excludedUsers : Collections.emptyList();
        String queryTerm = StringUtils.trimToEmpty(query);
        Collection<SearchRestriction> searchRestrictions = new ArrayList<>();

        // Only active accounts match, because this term is AND-combined with the name block rather
        // than placed inside the OR.
        searchRestrictions.add(new TermRestriction(UserTermKeys.ACTIVE, MatchMode.EXACTLY_MATCHES, true));
        searchRestrictions.add(new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.OR,
                CrowdUtil.buildContainsFieldsTermSearch(queryTerm, List.of(UserTermKeys.USERNAME,
                        UserTermKeys.DISPLAY_NAME))));

        // The maximum is 10 plus the excluded count; with 2 exclusions, for example, up to 12
        // users are requested before filtering cuts the list to 10. Because the limit comes before
        // the mapping, at most 10 UserAccessor lookups are made.
        UserQuery<User> userQuery = new UserQuery<>(User.class,
                CrowdUtil.getQueryRestriction(searchRestrictions), 0, MAX_USER_RESULTS + usersToExclude.size());

        // Excluded users are filtered out after the search; the query fetches extra results to make up for them
        return StreamSupport.stream(this.crowdService.search(userQuery).spliterator(), false)
                .filter(user -> !usersToExclude.contains(user.getName()))
                .limit(MAX_USER_RESULTS)
                .map(user -> userAccessor.getUserByName(user.getName()))
                .collect(Collectors.toList());
    }
}
