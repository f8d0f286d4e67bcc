/*
 * Implements a Confluence wiki macro that takes only parameters and never renders output; when it
 * runs in execute mode it queues a snapshot job for the page being rendered. Execute mode is
 * entered either by a display render in development mode of a saved entity, or whenever the render
 * context carries the execute parameter. The "collection" and "editor" parameters are turned into
 * a PublishingMacroParameters object, which the validator checks and fills with the matching
 * collections and the current document. Only after that does the macro queue the job, store the
 * collection URL metadata for the next document version and publish an event. On failure the
 * message is put back into the render context and rethrown as a MacroException.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.macro;

import com.galdalin.confluence.snapshots.features.jobsqueue.domain.contract.QueuedJobsService;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.model.SnapshotPageJob;
import com.galdalin.confluence.snapshots.features.jobsqueue.domain.model.SnapshotPageJobData;
import com.galdalin.confluence.snapshots.features.publishing.domain.events.SnapshotPageMacroEvent;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.repository.MetadataPropertyRepository;
import com.galdalin.confluence.snapshots.shared.domain.model.Document;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.UserAwareSnapshotsException;
import com.galdalin.confluence.snapshots.shared.infrastructure.cdm.ValueReferenceManager;
import com.galdalin.confluence.snapshots.shared.infrastructure.licensing.SnapshotsLicenseManager;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.contract.UserUtils;
import com.galdalin.confluence.snapshots.shared.service.contract.ComalaI18nBean;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snapshot Page Macro. When executed on a page it queues a snapshot job for that page and renders no output.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SnapshotPageMacro extends BaseMacro {

  private static final Logger log = LoggerFactory.getLogger(SnapshotPageMacro.class);
  private static final String COLLECTIONS_PARAM_NAME = "collection";
  private static final String EDITOR_PARAM_NAME = "editor";
  // Render-context parameter whose presence alone, with any non-null value, puts the macro into
  // execute mode regardless of output type or licence mode.
  private static final String EXECUTE_KEY = "com.brineren.execute";
  // Render-context parameter that receives the failure message before the MacroException is
  // thrown, so whoever supplied the context can read it back.
  private static final String USER_MESSAGE_KEY = "com.brineren.user.message";
  private static final String UNEXPECTED_ERROR_KEY =
      "snapshots.features.publishing.macro.snapshotPage.error";

  private final QueuedJobsService queuedJobsService;
  private final SnapshotPageMacroValidator macroValidator;
  private final ValueReferenceManager valueReferenceManager;
  private final MetadataPropertyRepository metadataPropertyRepository;
  private final SnapshotsLicenseManager licenseManager;
  private final UserUtils userUtils;
  private final EventPublisher eventPublisher;
  private final ComalaI18nBean comalaI18nBean;

  // @ComponentImport marks EventPublisher as a component imported from the host application; the
  // other dependencies are injected as plugin components.
  public SnapshotPageMacro(
      final QueuedJobsService queuedJobsService,
      final SnapshotsLicenseManager licenseManager,
      final UserUtils userUtils,
      final SnapshotPageMacroValidator macroValidator,
      final ValueReferenceManager valueReferenceManager,
      final MetadataPropertyRepository metadataPropertyRepository,
      @ComponentImport final EventPublisher eventPublisher,
      ComalaI18nBean comalaI18nBean) {
    this.queuedJobsService = queuedJobsService;
    this.licenseManager = licenseManager;
    this.userUtils = userUtils;
    this.macroValidator = macroValidator;
    this.valueReferenceManager = valueReferenceManager;
    this.metadataPropertyRepository = metadataPropertyRepository;
    this.eventPublisher = eventPublisher;
    this.comalaI18nBean = comalaI18nBean;
  }

  @Override
  public boolean hasBody() {
    return false;
  }

  @Override
  public RenderMode getBodyRenderMode() {
    return RenderMode.NO_RENDER;
  }

  // Either condition is enough. For example, a display render in development mode of an entity
  // whose id is 0 does not execute, unless the execute parameter is also set.
  public boolean inExecuteMode(RenderContext renderContext) {
    final boolean isWikiMarkupOnDevelopment =
        "display".equals(renderContext.getOutputType())
            && this.licenseManager.isDevelopmentMode()
            && renderContext instanceof PageContext
            && ((PageContext) renderContext).getEntity() != null
            && ((PageContext) renderContext).getEntity().getId() != 0;
    final boolean isWorkflowActionMacro = renderContext.getParam(EXECUTE_KEY) != null;

    return isWikiMarkupOnDevelopment || isWorkflowActionMacro;
  }

  @Override
  @SneakyThrows
  public String execute(
      final Map parameters, final String body, final RenderContext renderContext) {
    try {
      // Outside execute mode nothing is validated or queued and the empty string is returned, for
      // example for a preview render without the execute parameter.
      if (inExecuteMode(renderContext)) {
        final PublishingMacroParameters publishMacroParameters =
            getPublishMacroParameters(parameters, renderContext);
        // Must run before anything below, because it sets the collections and the current document
        // that the following lines read. Any exception it throws goes to one of the catch blocks.
        this.macroValidator.validateAndEnrichPublishParameters(publishMacroParameters);
        // Only content of type PAGE is snapshotted; for any other type a warning is logged and
        // nothing is queued.
        if (ContentTypeEnum.PAGE.equals(publishMacroParameters.getPage().getTypeEnum())) {
          // Each job gets a random UUID as its id and the current time in milliseconds as its
          // timestamp.
          final SnapshotPageJob job =
              new SnapshotPageJob(
                  UUID.randomUUID().toString(),
                  getSnapshotPageJobData(publishMacroParameters),
                  System.currentTimeMillis());
          // The job is queued before the metadata is written, so if the metadata write or the
          // event fails, the job stays queued even though the macro reports an error.
          this.queuedJobsService.queueJob(job);
          // The collection URL is stored against the version the snapshot is expected to create,
          // not the existing one.
          final int nextDocumentVersion =
              this.preCalculateNextDocumentVersion(publishMacroParameters.getCurrentDocument());
          this.metadataPropertyRepository.setSnapshotCollectionUrl(
              publishMacroParameters.getPage(),
              nextDocumentVersion,
              publishMacroParameters.getCollections());
          // Published only after both queueing and the metadata write have succeeded.
          eventPublisher.publish(new SnapshotPageMacroEvent());
        } else {
          log.warn(
              "The content entity id {} to be snapshot by the macro is not a PAGE but a {} that is not supported.",
              publishMacroParameters.getPage().getIdAsString(),
              publishMacroParameters.getPage().getType());
        }
      }
      // The macro never renders any output
      return "";
    } catch (UserAwareSnapshotsException ex) {
      // The exception's own message is meant for the user, so it is passed through unchanged.
      log.warn("An error happened during snapshot-page macro execution", ex);
      setUserMessage(renderContext, ex.getMessage());
      throw new MacroException(ex.getMessage(), ex);
    } catch (Exception ex) {
      // Any other failure is shown to the user as a generic translated message rather than the
      // internal exception text.
      log.error("Unexpected error during Snapshots Macro execution", ex);
      final String message = this.comalaI18nBean.getText(UNEXPECTED_ERROR_KEY);
      setUserMessage(renderContext, message);
      throw new MacroException(message, ex);
    }
  }

  // An existing document at version 3 gives 4; an empty Optional gives 1.
  private int preCalculateNextDocumentVersion(Optional<Document> currentDocument) {
    return currentDocument.isPresent() ? currentDocument.get().getVersion() + 1 : 1;
  }

  // Flattens the validated parameters into identifiers: page id and version, user key and name,
  // and the requested collection names rather than the resolved Collection objects.
  private SnapshotPageJobData getSnapshotPageJobData(PublishingMacroParameters parameters) {
    return new SnapshotPageJobData(
        parameters.getPage().getIdAsString(),
        parameters.getPage().getVersion(),
        parameters.getUser().getKey().getStringValue(),
        parameters.getUser().getName(),
        parameters.getCollectionNames());
  }

  private PublishingMacroParameters getPublishMacroParameters(
      final Map<String, Object> parameters, final RenderContext renderContext) {
    // The page comes from the entity of the render context, never from a macro parameter.
    final AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
    // Example: "A, B,,C" is split, trimmed and stripped of empties, and each name is resolved
    // through the value reference manager. Because a resolved value may itself hold a comma list,
    // it is split and cleaned again, giving the set {A, B, C}. Duplicates collapse, and a missing
    // parameter yields an empty set.
    Set<String> collectionNames =
        Arrays.stream(parameters.getOrDefault(COLLECTIONS_PARAM_NAME, "").toString().split(","))
            .map(String::trim)
            .filter(Predicate.not(String::isEmpty))
            .map(colName -> this.valueReferenceManager.resolveIfRequired(page, colName))
            .map(colName -> colName.split(","))
            .flatMap(Arrays::stream)
            .map(String::trim)
            .filter(Predicate.not(String::isEmpty))
            .collect(Collectors.toSet());

    // A missing editor parameter becomes an empty string. The user lookup may then return null,
    // which the validator reports.
    final String editorParam =
        parameters.getOrDefault(EDITOR_PARAM_NAME, "").toString().trim();
    final String resolvedUserValue = this.valueReferenceManager.resolveIfRequired(page, editorParam);
    final ConfluenceUser user = this.userUtils.getUserByName(resolvedUserValue);

    return PublishingMacroParameters.builder()
        .collectionNames(collectionNames)
        .page(page)
        .user(user)
        .build();
  }

  // Writes the message into the render context under the user-message key.
  private void setUserMessage(final RenderContext renderContext, final String message) {
    renderContext.addParam(USER_MESSAGE_KEY, message);
  }
}
