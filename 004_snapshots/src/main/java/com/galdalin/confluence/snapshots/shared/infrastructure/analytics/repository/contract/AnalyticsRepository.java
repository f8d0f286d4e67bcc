package com.galdalin.confluence.snapshots.shared.infrastructure.analytics.repository.contract;

import javax.annotation.Nullable;

/**
 * Contract to save and retrieve analytics
 * @param <T> value type
 */
public interface AnalyticsRepository<T> {
    /**
     * Save a stat
     * @param stat name
     * @param value to save
     */
    void save(String stat, T value);

    /**
     * Get by name
     * @param stat name
     * @return the value as {@link T}
     */
    @Nullable
    T get(String stat);
}
