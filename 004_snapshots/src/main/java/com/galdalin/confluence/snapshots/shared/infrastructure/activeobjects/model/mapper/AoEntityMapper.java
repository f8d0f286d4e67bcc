package com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.mapper;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.RawEntity;

/**
 * Default active objects entity mapper implementation
 *
 * @param <E> entity type (needs to extend {@link RawEntity})
 * @param <M> model: {@link BaseModel}
 */
public abstract class AoEntityMapper<E extends RawEntity, M>
        implements EntityMapper<E, M> {
    protected final ActiveObjects activeObjects;
    /**
     * Defaults to true; only the two-argument constructor can change it.
     */
    protected boolean fetchRelations = true;

    protected AoEntityMapper(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Lets a subclass choose whether relations are fetched while mapping.
     */
    protected AoEntityMapper(ActiveObjects activeObjects, boolean fetchRelations) {
        this.activeObjects = activeObjects;
        this.fetchRelations = fetchRelations;
    }
}
