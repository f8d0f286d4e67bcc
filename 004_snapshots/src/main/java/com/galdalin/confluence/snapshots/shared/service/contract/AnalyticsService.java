/*
 * Contract for reading all stats and recording one by id; when runs an action only if its
 * predicate accepts the stat.
 */
package com.galdalin.confluence.snapshots.shared.service.contract;

import java.util.Map;
import java.util.function.Predicate;

public interface AnalyticsService<T> {
    Map<String, T> getAll();

    void save(String id);

    default void when(String stat, Predicate<String> when, Runnable execute) {
        if (when.test(stat)) execute.run();
    }
}
