/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.user;

public interface Group extends Entity {
}
