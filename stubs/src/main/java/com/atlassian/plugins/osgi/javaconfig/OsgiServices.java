/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.plugins.osgi.javaconfig;

import standin.Host;

public final class OsgiServices {
    private OsgiServices() {
    }

    /** The host service of that type, as the calling part sees it. */
    public static <T> T importOsgiService(Class<T> type) {
        return Host.current().service(Host.callerPart(), type);
    }
}
