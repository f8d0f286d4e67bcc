/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public interface UserAccessor {
    /** The user of that key, or null. */
    ConfluenceUser getUserByKey(UserKey key);

    /** The user of that name, or null. */
    ConfluenceUser getUserByName(String name);

    ProfilePictureInfo getUserProfilePicture(User user);
}
