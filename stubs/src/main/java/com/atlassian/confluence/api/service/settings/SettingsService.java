/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.api.service.settings;

import com.atlassian.confluence.api.model.settings.GlobalSettings;

public interface SettingsService {
    GlobalSettings getGlobalSettings();
}
