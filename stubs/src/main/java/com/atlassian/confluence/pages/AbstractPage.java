/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.search.service.ContentTypeEnum;

public abstract class AbstractPage extends SpaceContentEntityObject {
    public abstract ContentTypeEnum getTypeEnum();

    @Override
    public AbstractPage getLatestVersion() {
        return (AbstractPage) super.getLatestVersion();
    }
}
