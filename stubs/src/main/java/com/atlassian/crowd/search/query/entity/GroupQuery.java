/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.model.group.GroupType;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GroupQuery<T> implements Query<T> {
    private final Class<T> returnType;
    private final GroupType groupType;
    private final SearchRestriction searchRestriction;
    private final int startIndex;
    private final int maxResults;
}
