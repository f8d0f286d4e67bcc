/*
 * Pairs the last publish attempt with the last successful publish, and can be turned to and from
 * JSON.
 */
package com.galdalin.confluence.snapshots.features.publishing.domain.model;

import com.galdalin.confluence.snapshots.shared.domain.contract.JsonDeserializable;
import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;

import lombok.Builder;
import lombok.EqualsAndHashCode;

/**
 * Two summaries are equal when both the last-attempt and last-success statuses match.
 */
@EqualsAndHashCode
public class PublishStatusSummary implements JsonSerializable, JsonDeserializable {

    private PublishStatus lastAttempt;
    private PublishStatus lastSuccess;

    public PublishStatus getLastAttempt() {
        return lastAttempt;
    }

    public PublishStatus getLastSuccess() {
        return lastSuccess;
    }

    /**
     * Leaves both statuses null; the fields are not final.
     */
    public PublishStatusSummary() { }

    /**
     * Lombok builds the builder from this constructor, so builder fields left unset arrive as
     * null.
     */
    @Builder
    public PublishStatusSummary(PublishStatus lastAttempt, PublishStatus lastSuccess) {
        this.lastAttempt = lastAttempt;
        this.lastSuccess = lastSuccess;
    }
}
