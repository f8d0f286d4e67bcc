/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
    String getText(String key, Serializable... arguments);
}
