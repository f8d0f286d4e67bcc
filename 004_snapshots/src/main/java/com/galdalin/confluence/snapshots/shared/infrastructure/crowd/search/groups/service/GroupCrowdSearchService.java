/*
 * Searches Crowd groups whose name or description contains a trimmed query term of at least four
 * characters, leaving out groups named by the caller. The query is trimmed and checked through
 * CrowdUtil. The name and description matches are wrapped in an OR block, which is AND-combined
 * into a GroupQuery. Results are streamed from CrowdService and filtered by group name.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.groups.service;

import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.utils.CrowdUtil;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GroupCrowdSearchService implements GroupSearchService {

    private static final Logger log = LoggerFactory.getLogger(GroupCrowdSearchService.class);
    private static final int CHARS_TO_START_SEARCH = 4;
    protected static final int MAX_ITEMS_RESULTS = 201;
    private final CrowdService crowdService;

    public GroupCrowdSearchService(@ComponentImport CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @Override
    public List<Group> groupSearch(String query, List<String> excludedGroups) {

        String queryTerm = StringUtils.trimToEmpty(query);
        // Throws ValidationException for terms shorter than four characters after trimming, so a
        // null or blank query always fails here.
        CrowdUtil.validateCharsToStartSearch(queryTerm, CHARS_TO_START_SEARCH);
        // A null exclusion list is treated as empty, so the size and contains calls below never
        // run on null.
        List<String> groupsToExclude = excludedGroups != null ? excludedGroups : Collections.emptyList();
        Collection<SearchRestriction> searchRestrictions = new ArrayList<>();

        // A group matches if either its name or its description contains the term; this OR block
        // is the single restriction AND-combined below.
        searchRestrictions.add(new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.OR,
                CrowdUtil.buildContainsFieldsTermSearch(queryTerm, List.of(
                        GroupTermKeys.NAME,
                        GroupTermKeys.DESCRIPTION
                ))));

        // The search starts at index 0 and its maximum grows by the excluded count; with 3
        // exclusions, for example, up to 204 groups are requested and then cut back to 201 after
        // filtering.
        GroupQuery<Group> groupQuery = new GroupQuery<>(Group.class, GroupType.GROUP,
                CrowdUtil.getQueryRestriction(searchRestrictions), 0, MAX_ITEMS_RESULTS + groupsToExclude.size());

        // Excluded groups are filtered out after the search; the query fetches extra results to make up for them
        return StreamSupport.stream(this.crowdService.search(groupQuery).spliterator(), false)
                .filter( group-> !groupsToExclude.contains(group.getName()))
                .limit(MAX_ITEMS_RESULTS).collect(Collectors.toList());
    }
}
