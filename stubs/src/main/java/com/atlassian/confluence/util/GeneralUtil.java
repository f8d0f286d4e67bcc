/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.util;

import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;
import standin.Host;

public final class GeneralUtil {
    private GeneralUtil() {
    }

    public static String getVersionNumber() {
        return info().getVersion();
    }

    public static String getBuildNumber() {
        return info().getBuildNumber();
    }

    private static ConfluenceInfo info() {
        return Host.current().service(null, SystemInformationService.class).getConfluenceInfo();
    }
}
