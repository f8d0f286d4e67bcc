/*
 * User permission that keeps a separate name and id, unlike the group form; its constructor fixes
 * the holder kind to USER.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.permission;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public class UserCollectionPermission extends CollectionPermission {
    public UserCollectionPermission(String permissionEntityName, String permissionEntityId, PermissionType permissionType) {
        super(permissionEntityName, permissionEntityId, permissionType);
        this.permissionEntity = PermissionEntity.USER;
    }
}
