/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;

import java.util.Optional;

public interface SpaceService {
    SpaceFinder find(Expansion... expansions);

    interface SpaceFinder {
        SpaceFinder withKeys(String... keys);

        Optional<Space> fetch();

        default Space fetchOrNull() {
            return fetch().orElse(null);
        }
    }
}
