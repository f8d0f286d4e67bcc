/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.search.service.ContentTypeEnum;

public class Page extends AbstractPage {
    @Override
    public String getType() {
        return ContentTypeEnum.PAGE.getRepresentation();
    }

    @Override
    public ContentTypeEnum getTypeEnum() {
        return ContentTypeEnum.PAGE;
    }
}
