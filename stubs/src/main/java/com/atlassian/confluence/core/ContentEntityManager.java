/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.core;

public interface ContentEntityManager {
    /** The content of that id, or null. */
    ContentEntityObject getById(long id);

    /** That version of the content, or null. */
    ContentEntityObject getOtherVersion(ContentEntityObject content, int version);
}
