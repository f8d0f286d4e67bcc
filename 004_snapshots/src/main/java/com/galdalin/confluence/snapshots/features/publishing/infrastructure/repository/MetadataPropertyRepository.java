/*
 * Records the viewer links of the collections that a document version was published to in a
 * Confluence content property, and removes that record. setSnapshotCollectionUrl writes to the
 * property set of the content's latest version, while removeSnapshotCollectionUrl works on the
 * property set of the content object it receives.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.repository;

import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;
import com.atlassian.confluence.core.ConfluencePropertySetManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class MetadataPropertyRepository {

    private static final String WORKFLOWS_METADATA_PREFIX = "metadata.";
    private static final String SNAPSHOT_COLLECTION_URL_KEY = WORKFLOWS_METADATA_PREFIX + "snapshoturl";
    private final ConfluencePropertySetManager confluencePropertySetManager;
    private final ConfluenceUtils confluenceUtils;

    public MetadataPropertyRepository(@ComponentImport ConfluencePropertySetManager confluencePropertySetManager,
                                      ConfluenceUtils confluenceUtils) {
        this.confluencePropertySetManager = confluencePropertySetManager;
        this.confluenceUtils = confluenceUtils;
    }

    public void setSnapshotCollectionUrl(ContentEntityObject content, int documentVersion,
                                         List<Collection> collections) {
        // Builds one viewer URL per collection from the configured viewer base URL, the latest
        // version id and the document version, joined with ", "; an empty list stores an empty
        // string.
        String collectionLinks = collections.stream()
                .map(collection -> collection.getViewerUrl(confluenceUtils.getCollectionViewerUrl(),
                        content.getLatestVersionId(), documentVersion))
                .collect(Collectors.joining(", "));
        // setText overwrites any earlier value stored under the same key.
        confluencePropertySetManager.getPropertySet(content.getLatestVersion())
                .setText(SNAPSHOT_COLLECTION_URL_KEY, collectionLinks);
    }

    public void removeSnapshotCollectionUrl(ContentEntityObject content) {
        confluencePropertySetManager.getPropertySet(content).remove(SNAPSHOT_COLLECTION_URL_KEY);
    }
}
