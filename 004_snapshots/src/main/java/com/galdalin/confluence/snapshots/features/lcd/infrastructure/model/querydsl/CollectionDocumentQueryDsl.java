/*
 * Describes the AO_E6A5D3_SNAP_COLL_DOC table to Querydsl, with each column as a typed string path
 * built by the pocketknife column builder, which also records the key and not-null flags. Queries
 * use the shared Q_COL_DOC_DSL instance, or an aliased copy when the table must appear more than
 * once.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.StringPath;

public class CollectionDocumentQueryDsl extends EnhancedRelationalPathBase<CollectionDocumentQueryDsl> {

   private static final String TABLE_NAME = "AO_E6A5D3_SNAP_COLL_DOC";

   public static final CollectionDocumentQueryDsl Q_COL_DOC_DSL = new CollectionDocumentQueryDsl();

   public final StringPath ID = createStringCol("ID").asPrimaryKey().build();

   public final StringPath COLLECTION_ID = createStringCol("COLLECTION_ID").notNull().build();

   public final StringPath DOCUMENT_ID = createStringCol("DOCUMENT_ID").notNull().build();

   /**
    * Like COLLECTION_ID and DOCUMENT_ID, this column is flagged not-null in the column metadata.
    */
   public final StringPath PARENT_ID = createStringCol("PARENT_ID").notNull().build();

   public CollectionDocumentQueryDsl() {
      super(CollectionDocumentQueryDsl.class, TABLE_NAME);
   }

   /**
    * Each alias gives an independent set of paths, so one query can join this table to itself
    * without the column references clashing.
    */
   public CollectionDocumentQueryDsl(final String alias) {
      super(CollectionDocumentQueryDsl.class, TABLE_NAME, alias);
   }

}
