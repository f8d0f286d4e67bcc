/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Collection;

@Getter
@AllArgsConstructor
public class BooleanRestrictionImpl implements BooleanRestriction {
    private final BooleanLogic booleanLogic;
    private final Collection<SearchRestriction> restrictions;
}
