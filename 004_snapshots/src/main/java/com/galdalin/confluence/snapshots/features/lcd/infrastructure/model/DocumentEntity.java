/*
 * Maps the SnapDocument table through ActiveObjects. Each row holds a document's version,
 * Confluence version, title and publisher details, belongs to one library, may sit in several
 * collections through CollectionDocumentEntity, and has a list of DocumentHistoryEntity rows.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model;

import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.BaseEntity;

import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("SnapDocument")
public interface DocumentEntity extends BaseEntity {
    enum Fields {
        /**
         * The constant is named DOCUMENT_ID but maps to the primary key column ID, not to a
         * DOCUMENT_ID column.
         */
        DOCUMENT_ID("ID"),
        VERSION("VERSION"),
        CONFLUENCE_VERSION("CONFLUENCE_VERSION"),
        TITLE("TITLE"),
        PUBLISHER_ID("PUBLISHER_ID"),
        PUBLISHER_NAME("PUBLISHER_NAME"),
        PUBLISHED_AT("PUBLISHED_AT"),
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
    Integer getVersion();

    void setVersion(Integer version);

    @NotNull
    Integer getConfluenceVersion();

    void setConfluenceVersion(Integer confluenceVersion);

    @NotNull
    String getTitle();

    void setTitle(String title);

    @NotNull
    String getPublisherId();

    void setPublisherId(String publisherId);

    @NotNull
    String getPublisherName();

    void setPublisherName(String publisherName);

    @NotNull
    Long getPublishedAt();

    void setPublishedAt(Long publishedAt);

    @NotNull
    LibraryEntity getLibrary();

    void setLibrary(LibraryEntity library);

    @ManyToMany(CollectionDocumentEntity.class)
    CollectionEntity[] getCollections();

    /**
     * History rows are found through their document reference pointing back to this row.
     */
    @OneToMany
    DocumentHistoryEntity[] getDocumentHistory();
}
