/*
 * Maps the SnapCollLib join table through ActiveObjects, pairing one collection with one library
 * so that CollectionEntity.getLibraries and LibraryEntity.getCollections resolve each other; both
 * references are required.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model;

import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.BaseEntity;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("SnapCollLib")
public interface CollectionLibraryEntity extends BaseEntity {

    /**
     * Holds the column names as strings; each constant name matches its column name.
     */
    enum Fields {
        ID("ID"),
        COLLECTION_ID("COLLECTION_ID"),
        LIBRARY_ID("LIBRARY_ID");

        private final String field;

        public String getField() {
            return field;
        }

        Fields(String field) {
            this.field = field;
        }
    }

    @NotNull
    CollectionEntity getCollection();

    void setCollection(CollectionEntity collection);

    @NotNull
    LibraryEntity getLibrary();

    void setLibrary(LibraryEntity library);
}
