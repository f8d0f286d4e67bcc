/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.setup;

import com.atlassian.config.bootstrap.AtlassianBootstrapManager;

import java.io.File;

public interface BootstrapManager extends AtlassianBootstrapManager {
    String getWebAppContextPath();

    File getSharedHome();
}
