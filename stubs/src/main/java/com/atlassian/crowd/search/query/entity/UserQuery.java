/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class UserQuery<T> implements Query<T> {
    private final Class<T> returnType;
    private final SearchRestriction searchRestriction;
    private final int startIndex;
    private final int maxResults;
}
