/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.spaces.Space;

import java.util.Map;

public abstract class BaseConfluenceCondition {
    /** What the host evaluates for a web item: its context map (key "space") seen as a WebInterfaceContext. */
    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay(() -> (Space) context.get("space"));
    }

    protected abstract boolean shouldDisplay(WebInterfaceContext context);
}
