/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.spring.container;

public class ComponentNotFoundException extends RuntimeException {
    public ComponentNotFoundException(String message) {
        super(message);
    }
}
