/*
 * Contract for keeping the publish status of Confluence pages. Setting and deleting take the page
 * object, while reading takes only its content id and returns a summary wrapped in an Optional,
 * which may be empty.
 */
package com.galdalin.confluence.snapshots.features.publishing.service.contract;

import com.galdalin.confluence.snapshots.features.publishing.domain.model.PublishStatus;
import com.galdalin.confluence.snapshots.features.publishing.domain.model.PublishStatusSummary;
import com.atlassian.confluence.pages.AbstractPage;

import java.util.Optional;

public interface PublishStatusService {
    void setPublishStatus(AbstractPage content, PublishStatus publishStatus);
    Optional<PublishStatusSummary> getPublishStatusSummary(String contentId);
    void deletePublishStatus(AbstractPage content);
}
