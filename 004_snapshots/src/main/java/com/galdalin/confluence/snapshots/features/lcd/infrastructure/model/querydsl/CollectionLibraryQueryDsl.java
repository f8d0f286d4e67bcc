/*
 * Describes the AO_E6A5D3_SNAP_COLL_LIB table to Querydsl as three string columns, built by the
 * pocketknife column builder: ID is the primary key and the two link columns are not-null. Queries
 * share Q_COL_LIB_DSL unless they need a separately aliased copy.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.StringPath;

public class CollectionLibraryQueryDsl extends EnhancedRelationalPathBase<CollectionLibraryQueryDsl> {

   private static final String TABLE_NAME = "AO_E6A5D3_SNAP_COLL_LIB";

   public static final CollectionLibraryQueryDsl Q_COL_LIB_DSL = new CollectionLibraryQueryDsl();

   public final StringPath ID = createStringCol("ID").asPrimaryKey().build();

   public final StringPath COLLECTION_ID = createStringCol("COLLECTION_ID").notNull().build();

   public final StringPath LIBRARY_ID = createStringCol("LIBRARY_ID").notNull().build();

   public CollectionLibraryQueryDsl() {
      super(CollectionLibraryQueryDsl.class, TABLE_NAME);
   }

   /**
    * Gives the table a distinct name within a query, which is needed when it appears more than
    * once.
    */
   public CollectionLibraryQueryDsl(final String tableAlias) {
      super(CollectionLibraryQueryDsl.class, TABLE_NAME, tableAlias);
   }

}
