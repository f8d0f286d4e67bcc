/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.plugin;

public interface PluginAccessor {
    /** The installed plug-in of that key, or null. */
    Plugin getPlugin(String key);
}
