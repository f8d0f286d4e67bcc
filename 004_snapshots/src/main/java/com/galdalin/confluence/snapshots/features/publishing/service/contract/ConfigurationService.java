/*
 * Generic contract for reading and replacing one configuration value of type T.
 */
package com.galdalin.confluence.snapshots.features.publishing.service.contract;

public interface ConfigurationService<T> {
    T getConfiguration();

    void setConfiguration(T configuration);
}
