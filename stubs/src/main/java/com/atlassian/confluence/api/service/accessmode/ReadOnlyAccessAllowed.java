/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.api.service.accessmode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ReadOnlyAccessAllowed {
}
