/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.api.model;

public class JsonString {
    private final String value;

    public JsonString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
