/*
 * Processes SNAPSHOT_PAGE jobs by turning their page job data into PublishParameters and
 * publishing the page synchronously. The job's content id and version select the page, and an
 * older version is loaded when the stored one differs. The user is resolved by key, with a
 * fallback to username. Jobs of other types are ignored, and a missing page or any exception is
 * only logged, so no Exception leaves handle.
 */
package com.galdalin.confluence.snapshots.features.jobsqueue.domain.handler;

import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJob;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJobHandler;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.SnapshotsJobType;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.model.SnapshotPageJobData;
import com.galdalin.confluence.snapshots.features.publishing.domain.model.PublishParameters;
import com.galdalin.confluence.snapshots.features.publishing.service.contract.PublishDocumentService;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.contract.UserUtils;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SnapshotsPageJobHandler implements SnapshotsJobHandler {

  private static final Logger log = LoggerFactory.getLogger(SnapshotsPageJobHandler.class);

  private final PublishDocumentService publishDocumentService;

  private final ContentEntityManager contentEntityManager;

  private final UserUtils userUtils;

  public SnapshotsPageJobHandler(PublishDocumentService publishDocumentService,
                                 @ComponentImport ContentEntityManager contentEntityManager,
                                 UserUtils userUtils) {
    this.publishDocumentService = publishDocumentService;
    this.contentEntityManager = contentEntityManager;
    this.userUtils = userUtils;
  }

  @Override
  public void handle(SnapshotsJob snapshotJob) {
    try {

      // handle checks the type itself, so a caller may pass any job without calling canHandle
      // first.
      if (!canHandle(snapshotJob)) {
        return;
      }

      log.debug("Processing Snapshot Page Job {}", snapshotJob);
      // as() is an unchecked cast, so job data of another class surfaces here as a
      // ClassCastException, which the generic catch below logs.
      SnapshotPageJobData pageJobData = snapshotJob.getJobData().as();
      PublishParameters publishParameters = buildPublishParameters(pageJobData);

      if (publishParameters.getPage() != null) {
        // join blocks until the asynchronous publish completes. A failure there arrives wrapped in
        // a CompletionException and is logged with its stack trace by the generic catch.
        publishDocumentService.publishAsync(publishParameters).join();
        log.debug("Snapshot Page Job finished successfully {}", snapshotJob);
      } else {
        log.error("No page has been found processing the Snapshots Page Job for id: {} and version {} ",
            pageJobData.getContentId(),
            pageJobData.getConfluenceVersion());
      }

    } catch (SnapshotsException ex) {
      log.error("Exception while processing Snapshot Page Job with id " + snapshotJob.getJobId());
    } catch (Exception ex) {
      log.error("Exception while processing Snapshot Page Job with id " + snapshotJob.getJobId(), ex);
    }
  }

  private PublishParameters buildPublishParameters(SnapshotPageJobData pageJobData) {
    final AbstractPage page = getVersionedPage(pageJobData);
    ConfluenceUser user = null;
    // Key lookup wins. The username is tried only when the key is blank or finds no user, and with
    // both blank the page is published with a null user.
    if (StringUtils.isNotBlank(pageJobData.getUserId())) {
      user = userUtils.getUserByKey(pageJobData.getUserId());
    }

    if (user == null && StringUtils.isNotBlank(pageJobData.getUsername())) {
      user = userUtils.getUserByName(pageJobData.getUsername());
    }

    return PublishParameters
        .builder()
        .page(page)
        .user(user)
        .collectionNames(pageJobData.getCollectionNames())
        .build();
  }

  private AbstractPage getVersionedPage(SnapshotPageJobData pageJobData) {
    // A non-numeric content id throws NumberFormatException here, which handle catches and logs.
    Long pageId = Long.valueOf(pageJobData.getContentId());
    ContentEntityObject page = contentEntityManager.getById(pageId);

    // Example: a job for content 123 at version 4, while the page is at version 6, loads version 4
    // through getOtherVersion. If that returns null, or the content is not an AbstractPage, null
    // comes back and handle logs that no page was found.
    if (page != null && page.getVersion() != pageJobData.getConfluenceVersion()) {
      page = contentEntityManager.getOtherVersion(page, pageJobData.getConfluenceVersion());
    }

    return page != null && page instanceof AbstractPage ? (AbstractPage) page : null;
  }

  @Override
  public boolean canHandle(SnapshotsJob snapshotJob) {
    return SnapshotsJobType.SNAPSHOT_PAGE.equals(snapshotJob.getJobType());
  }

}
