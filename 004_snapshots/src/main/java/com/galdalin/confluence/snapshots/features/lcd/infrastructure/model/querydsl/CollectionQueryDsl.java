/*
 * Describes the AO_E6A5D3_SNAP_COLLECTION table to Querydsl, with one string path per column built
 * by the pocketknife column builder. Query code reads columns from the shared Q_COLLECTION_DSL
 * instance, or from an aliased copy made with the second constructor when the table is joined more
 * than once.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.model.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.StringPath;

public class CollectionQueryDsl extends EnhancedRelationalPathBase<CollectionQueryDsl> {

   private static final String TABLE_NAME = "AO_E6A5D3_SNAP_COLLECTION";

   public static final CollectionQueryDsl Q_COLLECTION_DSL = new CollectionQueryDsl();

   public final StringPath ID = createStringCol("ID").asPrimaryKey().build();

   public final StringPath NAME = createStringCol("NAME").notNull().build();

   public final StringPath OWNER_ID = createStringCol("OWNER_ID").notNull().build();

   public final StringPath OWNER_NAME = createStringCol("OWNER_NAME").notNull().build();

   /**
    * This is the only column here without notNull, so the description may be absent while the name
    * and owner columns are required.
    */
   public final StringPath DESCRIPTION = createStringCol("DESCRIPTION").build();

   public CollectionQueryDsl() {
      super(CollectionQueryDsl.class, TABLE_NAME);
   }

   public CollectionQueryDsl(final String tableAlias) {
      super(CollectionQueryDsl.class, TABLE_NAME, tableAlias);
   }

}
