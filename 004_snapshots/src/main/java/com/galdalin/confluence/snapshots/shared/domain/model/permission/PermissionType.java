/*
 * Access levels that a collection permission can grant.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.permission;

public enum PermissionType {
    VIEW, EDIT,
    DUMMY
}
