package com.galdalin.confluence.snapshots.features.publishing.domain.model;

import com.galdalin.confluence.snapshots.shared.domain.contract.JsonDeserializable;
import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;

import lombok.Builder;
import lombok.Getter;

/**
 * State of one publication of a page version; only an ERROR carries a message.
 */
@Builder
@Getter
public class PublishStatus implements JsonSerializable, JsonDeserializable {

    public enum Status {
        STARTED, SUCCESS, ERROR
    }

    private final Status status;
    private final int confluenceVersion;
    private final String error;
}
