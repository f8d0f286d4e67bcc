/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.content.service;

import com.atlassian.confluence.pages.Page;

public interface PageService {
    PageLocator getIdPageLocator(long pageId);

    interface PageLocator {
        Page getPage();
    }
}
