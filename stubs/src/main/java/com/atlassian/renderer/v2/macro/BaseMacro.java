/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.Map;

public abstract class BaseMacro {
    public abstract boolean hasBody();

    public abstract RenderMode getBodyRenderMode();

    @SuppressWarnings("rawtypes")
    public abstract String execute(Map parameters, String body, RenderContext renderContext) throws MacroException;
}
