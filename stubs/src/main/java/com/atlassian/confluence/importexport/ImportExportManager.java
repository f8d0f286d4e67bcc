/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.importexport;

import com.atlassian.core.util.ProgressMeter;

public interface ImportExportManager {
    /** Exports the context's entities and answers the path of the exported file. */
    String exportAs(DefaultExportContext context, ProgressMeter progress);
}
