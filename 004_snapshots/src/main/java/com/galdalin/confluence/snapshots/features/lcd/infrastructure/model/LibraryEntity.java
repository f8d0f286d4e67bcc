/*
 * Maps the SnapLibrary table through ActiveObjects. A library is tied to one space by key and owns
 * the documents that reference it, while CollectionLibraryEntity rows link it to collections.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model;

import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.BaseEntity;

import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("SnapLibrary")
public interface LibraryEntity extends BaseEntity {

    enum Fields {
        LIBRARY_ID("ID"),
        SPACE_KEY("SPACE_KEY");

        private final String field;

        public String getField() {
            return field;
        }

        Fields(String field) {
            this.field = field;
        }
    }

    /**
     * The space key is required, and no space id is stored.
     */
    @NotNull
    String getSpaceKey();

    void setSpaceKey(String spaceKey);

    @OneToMany
    DocumentEntity[] getDocuments();

    @ManyToMany(CollectionLibraryEntity.class)
    CollectionEntity[] getCollections();
}
