/*
 * REST form of one permission entry: the entity it applies to and its permission type.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model;

import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionType;
import com.galdalin.confluence.snapshots.shared.infrastructure.crowd.search.common.rest.model.EntityResponse;

import io.swagger.annotations.ApiModelProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * With a package-private all-args constructor, code outside this package creates instances through
 * the builder.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
public class PermissionResponse {
    private EntityResponse entity;

    /**
     * Only affects the API docs; the enum itself decides which values exist.
     */
    @ApiModelProperty(allowableValues = "VIEW, EDIT")
    private PermissionType type;
}
