/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.extra.flyingpdf;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.File;

public interface PdfExporterService {
    File createPdfForPage(ConfluenceUser user, AbstractPage page, String contextPath);
}
