/*
 * Keeps per-page publish status and usage counters in step with publishing events. The constructor
 * registers the bean with the event publisher and destroy unregisters it, so the handlers receive
 * events only between those two calls. The started, success and error handlers each build a
 * PublishStatus stamped with the event content's version and store it through
 * PublishStatusService. The unpublish handler removes the stored collection URL metadata and the
 * publish status. The macro and snap handlers each record a named counter through the analytics
 * service.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.listener;

import com.galdalin.confluence.snapshots.features.publishing.domain.events.SnapshotPageMacroEvent;
import com.galdalin.confluence.snapshots.features.publishing.domain.events.SnapshotSnapEvent;
import com.galdalin.confluence.snapshots.features.publishing.domain.events.SnapshotsDocumentUnpublishEvent;
import com.galdalin.confluence.snapshots.features.publishing.domain.events.SnapshotsErrorPublishEvent;
import com.galdalin.confluence.snapshots.features.publishing.domain.events.SnapshotsStartedPublishEvent;
import com.galdalin.confluence.snapshots.features.publishing.domain.events.SnapshotsSuccessPublishEvent;
import com.galdalin.confluence.snapshots.features.publishing.domain.model.PublishStatus;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.repository.MetadataPropertyRepository;
import com.galdalin.confluence.snapshots.features.publishing.service.contract.PublishStatusService;
import com.galdalin.confluence.snapshots.shared.service.contract.AnalyticsService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring Bean listening to the snapshots publishing events.
 */
@Component
public class SnapshotsPublishEventListener implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(SnapshotsPublishEventListener.class);

    private final MetadataPropertyRepository metadataPropertyRepository;
    private final EventPublisher eventPublisher;
    private final PublishStatusService publishStatusService;
    private final AnalyticsService snapshotsAnalyticsService;

    /**
     * Registers this listener with the event publisher.
     */
    @Autowired
    public SnapshotsPublishEventListener(
            @ComponentImport final EventPublisher eventPublisher,
            final PublishStatusService publishStatusService,
            final MetadataPropertyRepository metadataPropertyRepository,
            final AnalyticsService snapshotsAnalyticsService) {
        this.eventPublisher = eventPublisher;
        this.publishStatusService = publishStatusService;
        this.metadataPropertyRepository = metadataPropertyRepository;
        this.snapshotsAnalyticsService = snapshotsAnalyticsService;
        // Registration comes after every field is assigned, so any event delivered once the bean
        // is registered finds the repository and services already set.
        this.eventPublisher.register(this);
    }

    /**
     * Update the status of publication.
     */
    @EventListener
    public void onSnapshotPublicationStarted(final SnapshotsStartedPublishEvent event) {

        final AbstractPage content = event.getContent();

        // The status records content.getVersion(), while the next call stores it under
        // content.getLatestVersion(). For an event carrying an older version object, the status is
        // therefore filed under the latest page but still names the version that was being
        // published.
        final PublishStatus startedStatus = PublishStatus.builder()
                .status(PublishStatus.Status.STARTED)
                .confluenceVersion(content.getVersion())
                .build();

        // The started, success and error handlers all store under the same latest-version key, so
        // one page has one status slot that the three handlers write in turn.
        publishStatusService.setPublishStatus(content.getLatestVersion(), startedStatus);
    }

    /**
     * Update the status of publication.
     */
    @EventListener
    public void onSnapshotSuccessfullyPublished(final SnapshotsSuccessPublishEvent event) {

        final AbstractPage content = event.getContent();

        final PublishStatus successStatus = PublishStatus.builder()
                .status(PublishStatus.Status.SUCCESS)
                .confluenceVersion(content.getVersion())
                .build();

        publishStatusService.setPublishStatus(content.getLatestVersion(), successStatus);
    }

    /**
     * Update the status of publication.
     */
    @EventListener
    public void onSnapshotPublicationFailed(final SnapshotsErrorPublishEvent event) {

        final AbstractPage content = event.getContent();

        // Only the error status carries a message, taken as-is from the event, so whatever text
        // the publisher put in the event is what readers of the status see.
        final PublishStatus errorStatus = PublishStatus.builder()
                .status(PublishStatus.Status.ERROR)
                .confluenceVersion(content.getVersion())
                .error(event.getErrorMessage())
                .build();

        publishStatusService.setPublishStatus(content.getLatestVersion(), errorStatus);
    }

    /**
     * Remove the snapshot metadata and the publish status.
     */
    @EventListener
    public void onSnapshotUnpublishedEvent(final SnapshotsDocumentUnpublishEvent event) {

        final AbstractPage content = event.getContent();

        // Delete snapshot metadata property
        metadataPropertyRepository.removeSnapshotCollectionUrl(content);
        // Unlike the set calls, the delete takes the event's content object itself rather than its
        // latest version.
        publishStatusService.deletePublishStatus(content);
    }

    /**
     * Add one to the Macro counter.
     */
    @EventListener
    public void onSnapshotPageMacroExecuted(final SnapshotPageMacroEvent event) {
        // The counter is identified only by this string key, so changing the literal starts a
        // separate counter instead of continuing the existing one.
        snapshotsAnalyticsService.save("snapshotPageMacroCounter");
    }

    /**
     * Add one to the Snap Button counter.
     */
    @EventListener
    public void onSnapshotSnapAction(final SnapshotSnapEvent event) {
        // This key is distinct from the macro counter's key, so byline snaps and macro runs are
        // counted apart.
        snapshotsAnalyticsService.save("snapshotSnapsBylineCounter");
    }

    @Override
    public void destroy() throws Exception {
        // Unregistering when Spring disposes the bean stops the publisher from delivering further
        // events to it.
        eventPublisher.unregister(this);
    }

}
