/*
 * Finds up to ten active users whose username or display name contains a query, and returns each
 * match as a ConfluenceUser. userSearch checks the query length, then ANDs an active-user term
 * with an OR of two CONTAINS terms. It runs that restriction through CrowdService with a result
 * window enlarged by the number of excluded names. It then drops excluded names, caps the list and
 * resolves each remaining name through UserAccessor. The service keeps no state beyond the two
 * injected components, so calls need no order.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.users.search.service;

import com.galdalin.confluence.snapshots.shared.domain.model.exception.ValidationException;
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
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CrowdSearchService implements UserSearchService {

    /**
     * Queries shorter than this are rejected before CrowdService is called.
     */
    private static final int CHARS_TO_START_SEARCH = 3;
    /**
     * Cap on returned users, and the base size of the Crowd result window.
     */
    protected static final int MAX_USER_RESULTS = 10;

    private final CrowdService crowdService;
    private final UserAccessor userAccessor;

    public CrowdSearchService(@ComponentImport CrowdService crowdService, @ComponentImport UserAccessor userAccessor) {
        this.crowdService = crowdService;
        this.userAccessor = userAccessor;
    }

    @Override
    public List<ConfluenceUser> userSearch(String query, List<String> excludedUsers) {
        // The length is taken from the query as given: "ab" throws ValidationException, while
        // "abc" goes on to the search.
        if (query.length() < CHARS_TO_START_SEARCH) {
            throw new ValidationException("The user search cannot be performed with less than 3 characters");
        }
        // A null exclusion list counts as empty, so the window below is exactly MAX_USER_RESULTS.
        List<String> usersToExclude = (excludedUsers != null) ? excludedUsers : Collections.emptyList();
        String queryTerm = StringUtils.trimToEmpty(query);
        Collection<SearchRestriction> searchRestrictions = new ArrayList<>();
        // Only active accounts can match, whatever the text terms find.
        searchRestrictions.add(new TermRestriction<>(UserTermKeys.ACTIVE, MatchMode.EXACTLY_MATCHES, true));
        // A match in either the username or the display name is enough.
        searchRestrictions.add(new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.OR, buildUserFieldsTermSearch(queryTerm)));
        BooleanRestrictionImpl queryRestriction = new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND, searchRestrictions);
        // Fetch extra results so that excluded users don't reduce the page below the maximum
        UserQuery<User> userQuery = new UserQuery<>(User.class, queryRestriction, 0, MAX_USER_RESULTS + usersToExclude.size());
        // With two excluded names, Crowd returns up to 12 matches. Any excluded names are dropped,
        // and the first 10 left are each looked up by name through UserAccessor.
        return StreamSupport.stream(crowdService.search(userQuery).spliterator(), false)
                .filter(user -> !usersToExclude.contains(user.getName()))
                .limit(MAX_USER_RESULTS)
                .map(user -> userAccessor.getUserByName(user.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Builds one CONTAINS term on the username and one on the display name, both holding the same
     * trimmed query, for the OR restriction in userSearch.
     */
    private Collection<SearchRestriction> buildUserFieldsTermSearch(String query) {
        return Stream.of(UserTermKeys.USERNAME, UserTermKeys.DISPLAY_NAME)
                .map(term -> new TermRestriction(term, MatchMode.CONTAINS, query))
                .collect(Collectors.toSet());
    }
}
