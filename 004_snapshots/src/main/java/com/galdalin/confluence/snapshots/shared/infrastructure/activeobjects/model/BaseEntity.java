package com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * Base entity for all entities with {@link String} ID
 */
public interface BaseEntity
        extends RawEntity<String> {
    /**
     * String key in column "ID"; no auto increment is declared.
     */
    @NotNull
    @PrimaryKey(value = "ID")
    String getId();

    void setId(String id);
}
