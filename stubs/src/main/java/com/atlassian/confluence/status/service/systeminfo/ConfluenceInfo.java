/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.status.service.systeminfo;

import com.atlassian.confluence.setup.settings.Settings;

public interface ConfluenceInfo {
    String getVersion();

    String getBuildNumber();

    String getBaseUrl();

    Settings getGlobalSettings();

    boolean isDevMode();

    String getServerId();
}
