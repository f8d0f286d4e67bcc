/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.JsonString;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class JsonSpaceProperty {
    private final Space space;
    private final String key;
    private final JsonString value;
}
