/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

public class ConfluenceActionSupport {
    public static final String SUCCESS = "success";

    public String execute() throws Exception {
        return "success";
    }

    public String input() {
        return "input";
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }
}
