/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;

public class AbstractSpaceAction extends ConfluenceActionSupport {
    private String key;

    /** The space key, bound from the request parameter "key". */
    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The space of the request's key, or null. */
    public Space getSpace() {
        return key == null ? null : ((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace(key);
    }
}
