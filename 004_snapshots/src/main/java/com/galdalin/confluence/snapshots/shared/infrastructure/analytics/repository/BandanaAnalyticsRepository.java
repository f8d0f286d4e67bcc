/*
 * Stores and reads analytics values in Bandana, under one shared context built once per
 * repository. Every stat name is prefixed with the app key and ".analytics.", so save and get on
 * the same stat reach the same entry.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.analytics.repository;

import com.galdalin.confluence.snapshots.shared.infrastructure.analytics.repository.contract.AnalyticsRepository;
import com.galdalin.confluence.snapshots.shared.infrastructure.licensing.SnapshotsLicenseManager;
import com.galdalin.confluence.snapshots.shared.infrastructure.settings.repository.GaldalinBandanaContext;
import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BandanaAnalyticsRepository<T>
        implements AnalyticsRepository<T> {
    private final BandanaContext bandanaContext;
    private final BandanaManager bandanaManager;
    private final String BASE_BANDANA_ANALYTICS_KEY;

    @Autowired
    public BandanaAnalyticsRepository(@ComponentImport BandanaManager bandanaManager,
                                      SnapshotsLicenseManager licenseManager) {
        this.bandanaContext = new GaldalinBandanaContext();
        this.bandanaManager = bandanaManager;
        // The prefix is fixed at construction from the license manager's app key, e.g. stat
        // "visits" is stored as "<appKey>.analytics.visits".
        this.BASE_BANDANA_ANALYTICS_KEY = licenseManager.getAppKey() + ".analytics.";
    }

    /** {@inheritDoc} */
    @Override
    public void save(String stat, T value) {
        this.bandanaManager.setValue(this.bandanaContext,
                this.BASE_BANDANA_ANALYTICS_KEY + stat, value);
    }

    /** {@inheritDoc} */
    @Override
    public T get(String stat) {
        // The stored object is cast to T unchecked; because of erasure a value of another type
        // only fails where the caller uses it as T.
        return (T) this.bandanaManager.getValue(this.bandanaContext,
                this.BASE_BANDANA_ANALYTICS_KEY + stat);
    }
}
