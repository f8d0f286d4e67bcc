/*
 * Maps the SnapCollDoc table through ActiveObjects as the join row linking one collection to one
 * document, and CollectionEntity and DocumentEntity use it for their many-to-many lists.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model;

import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.BaseEntity;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("SnapCollDoc")
public interface CollectionDocumentEntity extends BaseEntity {
    enum Fields {
        ID("ID"),
        COLLECTION_ID("COLLECTION_ID"),
        DOCUMENT_ID("DOCUMENT_ID"),
        PARENT_ID("PARENT_ID");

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
    DocumentEntity getDocument();
    void setDocument(DocumentEntity document);

    /**
     * The parent id is an optional string with no NotNull constraint, unlike the two references
     * above.
     */
    void setParentId(String parentId);

    String getParentId();
}
