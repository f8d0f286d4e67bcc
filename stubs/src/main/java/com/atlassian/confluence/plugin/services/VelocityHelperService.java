/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.plugin.services;

import java.util.Map;

public interface VelocityHelperService {
    String getRenderedTemplate(String templateName, Map<String, Object> context);
}
