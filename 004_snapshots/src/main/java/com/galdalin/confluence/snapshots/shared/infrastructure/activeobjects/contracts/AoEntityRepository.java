package com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.contracts;

import com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.BaseEntity;
import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * Default active objects based entity repository implementation
 *
 * @param <E> entity type (needs to extend {@link RawEntity})
 * @param <M> model: {@link BaseModel}
 */
public abstract class AoEntityRepository<E extends BaseEntity, M>
        implements AoRepository<E, String, M> {
    /**
     * Primary key type is fixed to String because entities extend BaseEntity; subclasses still
     * provide getEntityMapper.
     */
    protected final ActiveObjects activeObjects;

    /**
     * The same ActiveObjects instance backs every default method in AoRepository.
     */
    protected AoEntityRepository(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Gets an instance of {@link ActiveObjects} so it can be used for CRUD operations
     *
     * @return instance (not null), {@link ActiveObjects}
     */
    @Override
    public ActiveObjects getActiveObjects() {
        return this.activeObjects;
    }
}
