/*
 * Stores each page's publish outcome as JSON text in its Confluence property set under two keys,
 * one for the latest attempt and one for the latest success. setPublishStatus always overwrites
 * the attempt key and writes the success key only for a SUCCESS status. getPublishStatusSummary
 * looks up the content by numeric id, requires the content's space to have an enabled library, and
 * rebuilds both entries into a summary. deletePublishStatus removes both keys.
 */
package com.galdalin.confluence.snapshots.features.publishing.service;

import com.galdalin.confluence.snapshots.features.lcd.domain.model.LibraryConfig;
import com.galdalin.confluence.snapshots.features.lcd.service.contract.LibraryService;
import com.galdalin.confluence.snapshots.features.publishing.domain.model.PublishStatus;
import com.galdalin.confluence.snapshots.features.publishing.domain.model.PublishStatusSummary;
import com.galdalin.confluence.snapshots.features.publishing.service.contract.PublishStatusService;
import com.galdalin.confluence.snapshots.shared.domain.contract.JsonDeserializable;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceStateException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.core.ConfluencePropertySetManager;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SnapshotsPublishStatusService implements PublishStatusService {
    /**
     * Property key for the JSON of the most recent successful publish, kept apart from the latest
     * attempt so that a later failure does not erase it.
     */
    private static final String LAST_SUCCESSFULLY_PUBLICATION = "com.galdalin.confluence.snapshots.publish.lastSuccessfullyPublication";
    private static final String LAST_PUBLISH_ATTEMPT_STATUS = "com.galdalin.confluence.snapshots.publish.lastAttemptStatus";
    private final ConfluencePropertySetManager confluencePropertySetManager;
    private final ContentEntityManager contentEntityManager;
    private final LibraryService libraryService;


    public SnapshotsPublishStatusService(@ComponentImport ConfluencePropertySetManager confluencePropertySetManager,
                                         @ComponentImport ContentEntityManager contentEntityManager,
                                         LibraryService libraryService) {
        this.confluencePropertySetManager = confluencePropertySetManager;
        this.contentEntityManager = contentEntityManager;
        this.libraryService = libraryService;
    }

    @Override
    public void setPublishStatus(AbstractPage content, PublishStatus status) {
        String jsonStatus;
        try {
            jsonStatus = status.toJson();
        } catch (JsonProcessingException e) {
            throw new SnapshotsException("Error while processing snapshots job data to Json.", e);
        }
        // The attempt key is overwritten on every call, whatever the status.
        confluencePropertySetManager.getPropertySet(content).setText(LAST_PUBLISH_ATTEMPT_STATUS, jsonStatus);
        // Only SUCCESS updates the success key. For example, after a SUCCESS followed by a
        // non-success status, the attempt key holds the second status and the success key still
        // holds the first.
        if (PublishStatus.Status.SUCCESS.equals(status.getStatus())) {
            confluencePropertySetManager.getPropertySet(content).setText(LAST_SUCCESSFULLY_PUBLICATION, jsonStatus);
        }
    }

    @Override
    public Optional<PublishStatusSummary> getPublishStatusSummary(String contentId) {
        // Long.parseLong throws NumberFormatException for non-numeric or out-of-range ids; a
        // numeric id that matches no content returns an empty result.
        final ContentEntityObject content = contentEntityManager.getById(Long.parseLong(contentId));
        if (content == null) {
            return Optional.empty();
        }
        final Space space = getContentSpace(content);
        final Optional<LibraryConfig> libraryConfig = libraryService.getConfig(space);
        // The library check comes before the properties are read, so content in a space with a
        // missing or disabled library config throws even if a status is stored.
        if (libraryConfig.isEmpty() || !libraryConfig.get().isEnabled()) {
            throw new ResourceStateException("Library is not enabled for this space");
        }
        final String jsonLastAttempt = confluencePropertySetManager.getPropertySet(content).getText(LAST_PUBLISH_ATTEMPT_STATUS);
        final String jsonLastSuccess = confluencePropertySetManager.getPropertySet(content).getText(LAST_SUCCESSFULLY_PUBLICATION);
        // The result is empty only when both keys are blank, and the controller turns that into a
        // not-found error. If just one key is blank, that side of the summary is null.
        if (StringUtils.isBlank(jsonLastAttempt) && StringUtils.isBlank(jsonLastSuccess)) {
            return Optional.empty();
        }
        PublishStatusSummary statusSummary = null;
        try {
            statusSummary = PublishStatusSummary.builder()
                    .lastAttempt(StringUtils.isBlank(jsonLastAttempt) ? null : JsonDeserializable.fromJson(jsonLastAttempt, PublishStatus.class))
                    .lastSuccess(StringUtils.isBlank(jsonLastSuccess) ? null : JsonDeserializable.fromJson(jsonLastSuccess, PublishStatus.class))
                    .build();
        } catch (JsonProcessingException e) {
            throw new SnapshotsException("Error while processing snapshots job data from Json.", e);
        }
        return Optional.of(statusSummary);
    }

    /**
     * Copies the id, key and name of the entity's space into an API Space, which is the type
     * LibraryService.getConfig takes; content outside a space is rejected.
     */
    private Space getContentSpace(ContentEntityObject content) {
        if (content instanceof SpaceContentEntityObject) {
            return Space.builder()
                    .id(((SpaceContentEntityObject) content).getSpace().getId())
                    .key(((SpaceContentEntityObject) content).getSpace().getKey())
                    .name(((SpaceContentEntityObject) content).getSpace().getName())
                    .build();
        } else {
            throw new ResourceStateException("Content is not a SpaceContentEntityObject");
        }
    }

    @Override
    public void deletePublishStatus(AbstractPage content) {
        // Both keys are removed, so a later status read for this page returns empty until a new
        // status is set.
        confluencePropertySetManager.getPropertySet(content).remove(LAST_PUBLISH_ATTEMPT_STATUS);
        confluencePropertySetManager.getPropertySet(content).remove(LAST_SUCCESSFULLY_PUBLICATION);
    }


}
