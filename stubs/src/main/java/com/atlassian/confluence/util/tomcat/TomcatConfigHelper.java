/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.util.tomcat;

import java.util.Optional;

public interface TomcatConfigHelper {
    Optional<String> getConnectorPort();
}
