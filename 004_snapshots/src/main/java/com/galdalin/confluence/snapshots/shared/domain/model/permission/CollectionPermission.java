/*
 * Base for a permission granted to a user or group, holding its id, name, holder kind and access
 * level.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.permission;

import lombok.EqualsAndHashCode;

/**
 * Equality and hash code cover all four public fields.
 */
@EqualsAndHashCode
public abstract class CollectionPermission {
    public String permissionEntityId;
    public String permissionEntityName;
    public PermissionEntity permissionEntity;
    public PermissionType permissionType;

    /**
     * permissionEntity is not set here; each subclass constructor assigns it after this call.
     */
    protected CollectionPermission(String permissionEntityName, String permissionEntityId, PermissionType permissionType) {
        this.permissionEntityName = permissionEntityName;
        this.permissionEntityId = permissionEntityId;
        this.permissionType = permissionType;
    }
}
