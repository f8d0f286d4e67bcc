/*
 * Maps the SnapCollPerm table through ActiveObjects. Each row grants one permission type on one
 * collection to a single holder, given by id, display name and holder kind, and
 * CollectionEntity.getPermissions lists these rows. Every accessor is marked NotNull, so every
 * column is required.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model;

import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionEntity;
import com.galdalin.confluence.snapshots.shared.domain.model.permission.PermissionType;
import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.BaseEntity;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("SnapCollPerm")
public interface CollectionPermissionEntity extends BaseEntity {
    enum Fields
    {
        ID("ID"),
        COLLECTION_ID("COLLECTION_ID"),
        PERMISSION_TYPE("PERMISSION_TYPE"),
        PERMISSION_ENTITY_ID("PERMISSION_ENTITY_ID"),
        PERMISSION_ENTITY_NAME("PERMISSION_ENTITY_NAME"),
        PERMISSION_ENTITY_TYPE("PERMISSION_ENTITY_TYPE");

        private final String field;

        public String getField() {
            return field;
        }

        Fields(String field) {
            this.field = field;
        }
    }

    /**
     * This reference is what makes the row appear in the owning collection's getPermissions array.
     */
    @NotNull
    CollectionEntity getCollection();
    void setCollection(CollectionEntity collection);

    @NotNull
    PermissionType getPermissionType();
    void setPermissionType(PermissionType permissionType);

    @NotNull
    String getPermissionEntityId();
    void setPermissionEntityId(String permissionEntityId);


    @NotNull
    String getPermissionEntityName();
    void setPermissionEntityName(String permissionEntityName);

    /**
     * The holder is kept as plain id and name strings plus this kind value, not as a reference to
     * another entity.
     */
    @NotNull
    PermissionEntity getPermissionEntityType();
    void setPermissionEntityType(PermissionEntity permissionEntityType);
}
