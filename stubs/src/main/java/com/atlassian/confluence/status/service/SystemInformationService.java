/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.status.service;

import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;

public interface SystemInformationService {
    ConfluenceInfo getConfluenceInfo();
}
