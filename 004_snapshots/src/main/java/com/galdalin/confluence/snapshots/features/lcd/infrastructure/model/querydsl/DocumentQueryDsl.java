/*
 * Describes the AO_E6A5D3_SNAP_DOCUMENT table to Querydsl, with every column as a string path
 * built by the pocketknife column builder. ID is the primary key and every other column is flagged
 * not-null. Queries use the shared Q_DOCUMENT_DSL instance or an aliased copy from the second
 * constructor.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.StringPath;

public class DocumentQueryDsl extends EnhancedRelationalPathBase<DocumentQueryDsl> {

   private static final String TABLE_NAME = "AO_E6A5D3_SNAP_DOCUMENT";

   public static final DocumentQueryDsl Q_DOCUMENT_DSL = new DocumentQueryDsl();

   /**
    * The field is named DOCUMENT_ID but maps the column ID, so the generated SQL refers to ID.
    */
   public final StringPath DOCUMENT_ID = createStringCol("ID").asPrimaryKey().build();

   public final StringPath VERSION = createStringCol("VERSION").notNull().build();

   public final StringPath CONFLUENCE_VERSION = createStringCol("CONFLUENCE_VERSION").notNull().build();

   public final StringPath TITLE = createStringCol("TITLE").notNull().build();

   public final StringPath PUBLISHER_ID = createStringCol("PUBLISHER_ID").notNull().build();

   public final StringPath PUBLISHER_NAME = createStringCol("PUBLISHER_NAME").notNull().build();

   /**
    * Like every column here, this is held as a string path, so sorting or range comparisons on it
    * compare text rather than a date type.
    */
   public final StringPath PUBLISHED_AT = createStringCol("PUBLISHED_AT").notNull().build();

   public final StringPath LIBRARY_ID = createStringCol("LIBRARY_ID").notNull().build();

   public DocumentQueryDsl() {
      super(DocumentQueryDsl.class, TABLE_NAME);
   }

   public DocumentQueryDsl(final String tableAlias) {
      super(DocumentQueryDsl.class, TABLE_NAME, tableAlias);
   }

}
