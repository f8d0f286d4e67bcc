/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.api.service.accessmode;

import java.util.concurrent.Callable;

public interface AccessModeService {
    boolean isReadOnlyAccessModeEnabled();

    /** Runs the callable as if the site were not read-only (its exceptions come out unchecked). */
    <T> T withReadOnlyAccessExemption(Callable<T> callable);
}
