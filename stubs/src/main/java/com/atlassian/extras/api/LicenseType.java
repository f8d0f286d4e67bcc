/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.extras.api;

public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, HOSTED, TESTING
}
