/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.renderer.radeox.macros;

import standin.Host;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {
    private MacroUtils() {
    }

    /** A new Velocity context holding the host's defaults. */
    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("baseUrl", Host.current().getBaseUrl());
        context.put("req", standin.web.RequestContext.request());
        return context;
    }
}
