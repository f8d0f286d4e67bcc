/*
 * Checks the request built by the snapshot-page macro and fills in the data the macro needs
 * afterwards. Errors are collected as translated messages instead of failing at the first one. The
 * mandatory-parameter and space-enabled checks run every time, while the collection checks run
 * only when those two found nothing. All messages are then joined into one ValidationException.
 * Along the way the found collections and, on success, the current document are stored in the
 * parameters, so callers should read them only after validation returns normally.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.macro;

import com.galdalin.confluence.snapshots.features.lcd.service.contract.CollectionService;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.DocumentService;
import com.galdalin.confluence.snapshots.shared.domain.model.Collection;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ValidationException;
import com.galdalin.confluence.snapshots.shared.domain.permission.CollectionPermissionChecker;
import com.galdalin.confluence.snapshots.shared.service.contract.AppStatusService;
import com.galdalin.confluence.snapshots.shared.service.contract.ComalaI18nBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class SnapshotPageMacroValidator {
  /**
   * Message keys resolved through ComalaI18nBean. The not-enabled, not-exist and not-editor
   * messages take arguments: the space name, the missing collection names, and the user name with
   * the collection names.
   */
  private static final String VALIDATION_SNAPSHOT_NOT_ENABLED_KEY =
      "snapshots.features.publishing.macro.snapshotPage.validation.not.enabled";
  private static final String VALIDATION_COLLECTIONS_DO_NOT_EXIST_KEY =
          "snapshots.features.publishing.macro.snapshotPage.validation.collection.not.exist";
  private static final String VALIDATION_COLLECTIONS_NOT_EDITOR_KEY =
          "snapshots.features.publishing.macro.snapshotPage.validation.collection.not.editor";
  private static final String VALIDATION_PARAMS_NO_PAGE =
          "snapshots.features.publishing.macro.snapshotPage.validation.params.no.page";
  private static final String VALIDATION_PARAMS_NO_USER =
          "snapshots.features.publishing.macro.snapshotPage.validation.params.no.user";
  private static final String VALIDATION_PARAMS_NO_COL =
          "snapshots.features.publishing.macro.snapshotPage.validation.params.no.collections";
  private final CollectionService collectionService;
  private final DocumentService documentService;
  private final AppStatusService appStatusService;
  private final CollectionPermissionChecker collectionPermissionChecker;
  private final ComalaI18nBean comalaI18nBean;

  public SnapshotPageMacroValidator(
      final CollectionService collectionService,
      final DocumentService documentService,
      final AppStatusService appStatusService,
      final CollectionPermissionChecker collectionPermissionChecker,
      final ComalaI18nBean comalaI18nBean) {
    this.collectionService = collectionService;
    this.documentService = documentService;
    this.appStatusService = appStatusService;
    this.collectionPermissionChecker = collectionPermissionChecker;
    this.comalaI18nBean = comalaI18nBean;
  }

  /**
   * Example: a null page with an empty collection set gives two messages. The collection checks
   * are then skipped, so they never run on a null user or null collection set.
   */
  public void validateAndEnrichPublishParameters(PublishingMacroParameters publishParameters) {
    final List<String> validationErrors = this.checkMandatoryParams(publishParameters);
    validationErrors.addAll(this.checkSnapshotEnabled(publishParameters));
    if (validationErrors.isEmpty()) {
      validationErrors.addAll(this.checkCollectionParams(publishParameters));
    }
    if (!validationErrors.isEmpty()) {
      // All messages are joined with single spaces into one exception message.
      throw new ValidationException(String.join(" ", validationErrors));
    }
    // Runs only after validation passes, and looks up the document by the page's latest version id
    // as a string. The macro treats the result as an Optional and uses version 1 when it is empty.
    publishParameters.setCurrentDocument(
            this.documentService.get(String.valueOf(publishParameters.getPage().getLatestVersionId()))
    );
  }

  /**
   * A null page, a null user, and a null or empty collection set each add one message. The macro's
   * parser produces an empty set, not null, when no collection is given.
   */
  private List<String> checkMandatoryParams(PublishingMacroParameters publishParameters) {
    final List<String> emptyParamsErrors = new ArrayList<>();
    if (publishParameters.getPage() == null) {
      emptyParamsErrors.add(this.comalaI18nBean.getText(VALIDATION_PARAMS_NO_PAGE));
    }
    if (publishParameters.getUser() == null) {
      emptyParamsErrors.add(this.comalaI18nBean.getText(VALIDATION_PARAMS_NO_USER));
    }
    if (publishParameters.getCollectionNames() == null || publishParameters.getCollectionNames().isEmpty()) {
      emptyParamsErrors.add(this.comalaI18nBean.getText(VALIDATION_PARAMS_NO_COL));
    }
    return emptyParamsErrors;
  }

  private List<String> checkSnapshotEnabled(PublishingMacroParameters publishParameters) {
    final List<String> snapshotsEnabledErrors = new ArrayList<>();
    // A null page is skipped here because the mandatory check already reports it. The message
    // argument is the space name.
    if (publishParameters.getPage() != null
        && !this.appStatusService.isEnabled(publishParameters.getPage().getSpace())) {
      snapshotsEnabledErrors.add(
          this.comalaI18nBean.getText(
                  VALIDATION_SNAPSHOT_NOT_ENABLED_KEY,
                  Collections.singletonList(publishParameters.getPage().getSpace().getName())
                          .toArray()));
    }
    return snapshotsEnabledErrors;
  }

  /**
   * Example: for requested {A, B} where only A exists, collections becomes [A] and a not-exist
   * message lists "B". If the user is not an editor of A, a second message names the user and "A".
   * Missing names are joined with commas, non-editable names with spaces.
   */
  private List<String> checkCollectionParams(PublishingMacroParameters publishParameters) {
    final List<String> collectionsErrors = new ArrayList<>();
    final List<Collection> existingCollections =
            publishParameters.getCollectionNames().stream()
            .map(this.collectionService::getCollectionByName)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
    // Stored before errors are known, so even when validation fails the parameters hold whatever
    // collections were found.
    publishParameters.setCollections(existingCollections);
    final List<String> existingCollectionNames =
            existingCollections.stream().map(Collection::getName).collect(Collectors.toList());
    final String missingCollectionsNames =
            publishParameters.getCollectionNames().stream()
                    .filter(name -> !existingCollectionNames.contains(name))
                    .collect(Collectors.joining(","));
    if (!missingCollectionsNames.isBlank()) {
      collectionsErrors.add(
              this.comalaI18nBean.getText(
                      VALIDATION_COLLECTIONS_DO_NOT_EXIST_KEY,
                      Collections.singletonList(missingCollectionsNames).toArray()));
    }
    final String notEditorCollectionsNames = existingCollections.stream()
            .filter(col -> !this.collectionPermissionChecker.isUserEditorOfCollection(publishParameters.getUser(), col))
            .map(Collection::getName)
            .collect(Collectors.joining(" "));
    if (!notEditorCollectionsNames.isBlank()) {
      // An empty user name is substituted when the user is null, so the message arguments never
      // contain null.
      final List<String> i18nParams = Arrays.asList(
              publishParameters.getUser() != null ? publishParameters.getUser().getName() : "",
              notEditorCollectionsNames
      );
      collectionsErrors.add(
              this.comalaI18nBean.getText(
                      VALIDATION_COLLECTIONS_NOT_EDITOR_KEY,
                      i18nParams.toArray()));
    }
    return collectionsErrors;
  }
}
