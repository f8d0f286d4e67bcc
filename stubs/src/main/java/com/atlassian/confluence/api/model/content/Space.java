/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.api.model.content;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class Space {
    private final long id;
    private final String key;
    private final String name;
}
