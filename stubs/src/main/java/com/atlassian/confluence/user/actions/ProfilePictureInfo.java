/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.user.actions;

public class ProfilePictureInfo {
    private final String uriReference;

    public ProfilePictureInfo(String uriReference) {
        this.uriReference = uriReference;
    }

    /** The picture's path, starting with the web application's context path. */
    public String getUriReference() {
        return uriReference;
    }
}
