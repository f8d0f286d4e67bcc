/* Stand-in for the host's type of this name (Confluence is not served here): only the members the apps call. */
package com.atlassian.confluence.importexport;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.importexport.impl.ExportScope;
import com.atlassian.confluence.pages.ContentTree;
import com.atlassian.confluence.user.ConfluenceUser;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
public class DefaultExportContext {
    private ExportScope exportScope;
    private String type;
    private boolean exportHierarchy;
    private boolean exportAttachments;
    private ConfluenceUser user;
    private ContentTree contentTree;
    private final List<ConfluenceEntityObject> workingEntities = new ArrayList<>();

    public void addWorkingEntity(ConfluenceEntityObject entity) {
        workingEntities.add(entity);
    }
}
