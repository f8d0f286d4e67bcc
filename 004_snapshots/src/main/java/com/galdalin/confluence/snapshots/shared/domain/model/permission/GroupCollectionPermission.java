/*
 * Group permission whose id is the group name itself, since the constructor passes the name twice;
 * the holder kind is fixed to GROUP.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.permission;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public class GroupCollectionPermission extends CollectionPermission {

    public GroupCollectionPermission(String permissionEntityName, PermissionType permissionType) {
        super(permissionEntityName, permissionEntityName, permissionType);
        this.permissionEntity = PermissionEntity.GROUP;
    }
}
