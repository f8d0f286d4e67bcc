/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.opensymphony.module.propertyset;

public interface PropertySet {
    void setText(String key, String value);

    String getText(String key);

    void remove(String key);
}
