/*
 * Kinds of holder that a collection permission can be granted to.
 */
package com.galdalin.confluence.snapshots.shared.domain.model.permission;

public enum PermissionEntity {
    USER, GROUP,
    DUMMY
}
