/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.license;

import com.atlassian.extras.api.confluence.ConfluenceLicense;

public interface LicenseService {
    ConfluenceLicense retrieve();
}
