/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.spaces;

public interface SpaceManager {
    /** The space of that key, or null. */
    Space getSpace(String spaceKey);
}
