/*
 * Maps the SnapCollection table through ActiveObjects. Each row holds a collection's name, owner
 * and optional description, and the relation getters reach its permissions, documents and
 * libraries through other entities in this package.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model;

import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.BaseEntity;

import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * ActiveObject Entity for Document Collection
 */
@Table("SnapCollection")
public interface CollectionEntity extends BaseEntity {
    enum Fields
    {
        ID("ID"),
        NAME("NAME"),
        OWNER_ID("OWNER_ID"),
        OWNER_NAME("OWNER_NAME"),
        DESCRIPTION("DESCRIPTION");


        private final String field;

        public String getField() {
            return field;
        }

        Fields(String field) {
            this.field = field;
        }
    }

    @NotNull
    String getOwnerName();
    void setOwnerName(String ownerName);

    @NotNull
    String getOwnerId();
    void setOwnerId(String ownerId);

    @NotNull
    String getName();
    void setName(String name);

    String getDescription();
    void setDescription(String description);

    /**
     * ActiveObjects fills this array from SnapCollPerm rows whose collection reference points at
     * this collection.
     */
    @OneToMany
    CollectionPermissionEntity[] getPermissions();

    /**
     * Documents are reached through CollectionDocumentEntity rows rather than a column here, so
     * the same document can sit in several collections.
     */
    @ManyToMany(CollectionDocumentEntity.class)
    DocumentEntity[] getDocuments();

    @ManyToMany(CollectionLibraryEntity.class)
    LibraryEntity[] getLibraries();
}
