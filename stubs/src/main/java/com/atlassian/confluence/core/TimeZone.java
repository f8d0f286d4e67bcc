/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.core;

public class TimeZone {
    private final java.util.TimeZone wrappedTimeZone;

    public TimeZone(java.util.TimeZone wrappedTimeZone) {
        this.wrappedTimeZone = wrappedTimeZone;
    }

    public java.util.TimeZone getWrappedTimeZone() {
        return wrappedTimeZone;
    }
}
