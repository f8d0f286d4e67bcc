/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    boolean isConfluenceAdministrator(User user);

    boolean isSystemAdministrator(User user);

    boolean hasPermission(User user, Permission permission, Object target);
}
