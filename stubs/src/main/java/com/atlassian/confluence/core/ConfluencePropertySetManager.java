/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.core;

import com.opensymphony.module.propertyset.PropertySet;

public interface ConfluencePropertySetManager {
    PropertySet getPropertySet(ContentEntityObject content);
}
