/*
 * Counts document views for analytics. The constructor registers the bean with the event
 * publisher, so its annotated method receives each SnapshotViewDocumentEvent that
 * HtmlViewDocumentHandler publishes. Each event saves one entry under the key
 * "snapshotDocumentViewCounter". On shutdown, Spring calls destroy, which unregisters the bean so
 * the publisher stops delivering to it.
 */
package com.galdalin.confluence.snapshots.features.delivery.infrastructure.listener;

import com.galdalin.confluence.snapshots.features.delivery.domain.events.SnapshotViewDocumentEvent;
import com.galdalin.confluence.snapshots.shared.service.contract.AnalyticsService;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnapshotsDeliveryEventListener implements DisposableBean {
  private static final Logger log =
          LoggerFactory.getLogger(SnapshotsDeliveryEventListener.class);

  private final EventPublisher eventPublisher;
  private final AnalyticsService snapshotsAnalyticsService;


  @Autowired
  public SnapshotsDeliveryEventListener(@ComponentImport EventPublisher eventPublisher,
                                        AnalyticsService snapshotsAnalyticsService) {
    this.eventPublisher = eventPublisher;
    this.snapshotsAnalyticsService = snapshotsAnalyticsService;
    // Registration here means the bean receives events as soon as it is constructed.
    this.eventPublisher.register(this);
  }
  @EventListener
  public void onSnapshotDocumentViewed(SnapshotViewDocumentEvent event) {
    snapshotsAnalyticsService.save("snapshotDocumentViewCounter");
  }

  @Override
  public void destroy() throws Exception {
    // Undoes the registration from the constructor so the publisher holds no reference to a
    // destroyed bean.
    this.eventPublisher.unregister(this);
  }
}
