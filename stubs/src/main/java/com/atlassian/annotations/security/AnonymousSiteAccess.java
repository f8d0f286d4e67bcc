/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.annotations.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AnonymousSiteAccess {
}
