/*
 * Holds one ActiveObjects Query behind the QueryWrapper contract; getQuery returns the exact
 * instance passed to the constructor, without copying.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.activeobjects.model;

import com.galdalin.confluence.snapshots.shared.domain.contract.repository.QueryWrapper;

import net.java.ao.Query;

/** Select query wrapping for AO */
public class AoQueryWrapper
        implements QueryWrapper<Query> {
    private final Query query;

    public AoQueryWrapper(Query query) {
        this.query = query;
    }

    @Override
    public Query getQuery() {
        return this.query;
    }
}
