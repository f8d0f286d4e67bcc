/*
 * Holds a single session token; Lombok generates its accessors and a builder.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class RequestConfiguration {

    private String sessionToken;

}
