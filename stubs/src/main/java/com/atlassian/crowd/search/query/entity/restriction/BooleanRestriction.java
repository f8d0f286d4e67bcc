/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.Collection;

public interface BooleanRestriction extends SearchRestriction {
    BooleanLogic getBooleanLogic();

    Collection<SearchRestriction> getRestrictions();

    enum BooleanLogic {
        AND, OR
    }
}
