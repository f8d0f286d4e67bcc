package com.galdalin.confluence.snapshots.features.publishing.infrastructure.rest.model;

import com.galdalin.confluence.snapshots.shared.domain.model.exception.ValidationException;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

public class PublishRequest {

    private String contentId;

    private Set<String> collectionsToLink;

    /**
     * Validates the publish request
     *
     * @throws ValidationException if the request is invalid
     */
    public void validate() {
        // All failures are collected and joined with "; " so the caller sees every problem at
        // once. Because this is a HashSet, the order of the messages is not fixed.
        Set<String> messages = new HashSet<>();
        // isDigits is false for null or blank input, so a missing id produces this same
        // message.
        if (!NumberUtils.isDigits(contentId)) {
            messages.add("Content id is required and has to be a number.");
        }

        if (collectionsToLink == null || collectionsToLink.isEmpty()) {
            messages.add("At least one collection is required to publish the document.");
        }

        if (!messages.isEmpty()) {
            throw new ValidationException(String.join("; ", messages));
        }
    }

    public String getContentId() {
        return contentId;
    }

    public Set<String> getCollectionsToLink() {
        return collectionsToLink;
    }

    public PublishRequest() {
    }

    public PublishRequest(String contentId, Set<String> collectionsToLink) {
        this.contentId = contentId;
        this.collectionsToLink = collectionsToLink;
    }
}
