/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.plugin.webresource;

/** Read by name (Class.forName) on hosts before 9. */
public enum UrlMode {
    AUTO
}
