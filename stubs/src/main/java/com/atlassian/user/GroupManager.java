/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.user;

import com.atlassian.user.search.page.Pager;

public interface GroupManager {
    Pager<Group> getGroups(User user);
}
