/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.util.longrunning;

import com.atlassian.confluence.api.model.longtasks.LongTaskId;

import java.util.Objects;

public final class LongRunningTaskId {
    private final String id;

    private LongRunningTaskId(String id) {
        this.id = id;
    }

    public static LongRunningTaskId valueOf(String id) {
        return new LongRunningTaskId(id);
    }

    public static LongRunningTaskId from(LongTaskId id) {
        return new LongRunningTaskId(id.serialise());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongRunningTaskId && Objects.equals(id, ((LongRunningTaskId) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
