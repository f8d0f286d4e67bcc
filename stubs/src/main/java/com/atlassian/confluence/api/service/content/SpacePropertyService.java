/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonSpaceProperty;

import java.util.Optional;

public interface SpacePropertyService {
    SpacePropertyFinder find(Expansion... expansions);

    JsonSpaceProperty create(JsonSpaceProperty property);

    void delete(JsonSpaceProperty property);

    interface SpacePropertyFinder {
        SpacePropertyFinder withSpaceKey(String spaceKey);

        SpacePropertyFinder withPropertyKey(String propertyKey);

        Optional<JsonSpaceProperty> fetch();
    }
}
