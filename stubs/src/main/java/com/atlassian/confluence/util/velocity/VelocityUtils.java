/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.util.velocity;

import standin.Host;

import java.util.Map;

public final class VelocityUtils {
    private VelocityUtils() {
    }

    /** Renders a template of the calling part's class path. */
    public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
        return Host.current().getVelocity().render(Host.callerPart().getClassLoader(), templateName, context);
    }
}
