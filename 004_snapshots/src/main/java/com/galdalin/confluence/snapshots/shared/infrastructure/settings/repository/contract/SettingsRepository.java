/*
 * Saves and loads settings of type T by a string key; get may return null when nothing is stored.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.settings.repository.contract;

import javax.annotation.Nullable;

/**
 * Repository for plugin settings
 *
 */
public interface SettingsRepository<T> {

    void save(T settings, String key);

    @Nullable
    T get(String key, Class<T> clazz);

}
