package com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model.mapper;

import javax.annotation.Nullable;

import net.java.ao.RawEntity;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Contract for the active objects mapper
 *
 * @param <E> entity type (needs to extend {@link RawEntity})
 * @param <M> model needs to match the entity (implementing {@link BaseModel})
 */
public interface EntityMapper<E extends RawEntity, M> {
    /**
     * Optionally maps an entity to a model
     *
     * @param entity instance of {@link E} which will be mapped (can be null)
     * @return potentially absent result of type {@link M}
     */
    @Nullable
    default M to(E entity) {
        // Throws unless overridden, so a mapper only supplies the directions that its callers use.
        throw new NotImplementedException("Mapper from method not implemented");
    }

    /**
     * Optionally maps an entity to a model
     *
     * @param entity instance of {@link E} which will be mapped (can be null)
     * @param overrideFetchRelations boolean that determines whether to fetch relations + properties
     * @return potentially absent result of type {@link M}
     */
    @Nullable
    default M to(E entity, boolean overrideFetchRelations) {
        // Also throws by default; the paged getAll calls this overload, so mappers used there must
        // override it.
        throw new NotImplementedException("Mapper from method not implemented");
    }

    /**
     * Optionally maps a model to an entity
     *
     * @param model instance of {@link M} which will be mapped (can be null)
     * @return potentially absent result of type {@link E}
     */
    @Nullable
    default E from(M model) {
        // Throws by default; save in AoRepository calls this, so repositories that save must
        // override it.
        throw new NotImplementedException("Mapper from method not implemented");
    }
}
