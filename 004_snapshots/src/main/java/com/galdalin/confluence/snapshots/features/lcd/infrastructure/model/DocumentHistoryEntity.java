/*
 * Maps the SnapDocHistory table through ActiveObjects, repeating DocumentEntity's version, title
 * and publisher columns for rows that each point back to one document, and
 * DocumentEntity.getDocumentHistory lists them. Column names are plain string constants here
 * instead of a Fields enum.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model;

import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.BaseEntity;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("SnapDocHistory")
public interface DocumentHistoryEntity extends BaseEntity {
    /**
     * The history row's own key column is ID; DOCUMENT_ID is the column holding the reference to
     * the parent document.
     */
    String DOCUMENT_HISTORIC_ID = "ID";
    String DOCUMENT_ID = "DOCUMENT_ID";
    String VERSION = "VERSION";
    String CONFLUENCE_VERSION = "CONFLUENCE_VERSION";
    String TITLE = "TITLE";
    String PUBLISHER_ID = "PUBLISHER_ID";
    String PUBLISHER_NAME = "PUBLISHER_NAME";
    String PUBLISHED_AT = "PUBLISHED_AT";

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
    DocumentEntity getDocument();

    void setDocument(DocumentEntity document);
}
