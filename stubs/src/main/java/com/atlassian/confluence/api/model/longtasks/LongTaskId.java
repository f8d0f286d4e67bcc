/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.api.model.longtasks;

public final class LongTaskId {
    private final String id;

    private LongTaskId(String id) {
        this.id = id;
    }

    public static LongTaskId deserialise(String serialised) {
        return new LongTaskId(serialised);
    }

    public String serialise() {
        return id;
    }
}
