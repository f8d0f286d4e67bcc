/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.renderer;

import java.util.HashMap;
import java.util.Map;

public class RenderContext {
    private final Map<Object, Object> params = new HashMap<>();
    private String outputType = "display";

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public Object getParam(Object key) {
        return params.get(key);
    }

    public void addParam(Object key, Object value) {
        params.put(key, value);
    }
}
