/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

public abstract class ContentEntityObject extends ConfluenceEntityObject {
    private int version = 1;
    private String title;
    private ConfluenceUser lastModifier;
    /** The current version of this content; null when this object is the current version. */
    private ContentEntityObject latestVersion;

    public abstract String getType();

    public String getIdAsString() {
        return String.valueOf(getId());
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
    }

    public ContentEntityObject getLatestVersion() {
        return latestVersion == null ? this : latestVersion;
    }

    public void setLatestVersion(ContentEntityObject latestVersion) {
        this.latestVersion = latestVersion;
    }

    public long getLatestVersionId() {
        return getLatestVersion().getId();
    }
}
