/*
 * Stores settings objects as JSON strings in Bandana under a plugin-specific context, each one
 * under the app key plus a dot plus the caller's key. save serializes through toJson, and get
 * reads the string back and deserializes it into the requested class. Both calls must therefore
 * use the same key and a compatible class.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.settings.repository;

import com.galdalin.confluence.snapshots.shared.domain.contract.JsonDeserializable;
import com.galdalin.confluence.snapshots.shared.domain.contract.JsonSerializable;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;
import com.galdalin.confluence.snapshots.shared.infrastructure.licensing.SnapshotsLicenseManager;
import com.galdalin.confluence.snapshots.shared.infrastructure.settings.repository.contract.SettingsRepository;
import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository for plugin settings
 *
 */
@Component
public class BandanaSettingsRepository<T extends JsonSerializable> implements SettingsRepository<T> {
    /**
     * A single context instance per repository, through which every read and write goes.
     */
    private final BandanaContext bandanaContext = new GaldalinBandanaContext();
    private final BandanaManager bandanaManager;
    private final String BASE_BANDANA_KEY;

    @Autowired
    public BandanaSettingsRepository(@ComponentImport BandanaManager bandanaManager,
                                     SnapshotsLicenseManager licenseManager) {
        this.bandanaManager = bandanaManager;
        // The prefix is computed once at construction: app key "k" with settingsKey "global" gives
        // the stored key "k.global".
        this.BASE_BANDANA_KEY = licenseManager.getAppKey() + ".";
    }

    @Override
    public void save(T settings, String settingsKey) {
        try {
            bandanaManager.setValue(bandanaContext, BASE_BANDANA_KEY + settingsKey, settings.toJson());
        } catch (JsonProcessingException e) {
            throw new SnapshotsException("Error while processing snapshots job data to Json.", e);
        }
    }

    @Override
    public T get(String settingsKey, Class<T> clazz) {
        final String json = (String) bandanaManager.getValue(bandanaContext, BASE_BANDANA_KEY + settingsKey);

        // An absent entry, or one that is only whitespace, returns null instead of being parsed,
        // in line with the @Nullable get contract.
        if (json == null || json.isBlank()) {
            return null;
        }

        try {
            return JsonDeserializable.fromJson(json, clazz);
        } catch (JsonProcessingException e) {
            // Malformed JSON surfaces as an unchecked SnapshotsException that wraps the parser
            // error.
            throw new SnapshotsException("Error while processing snapshots job data from Json.", e);
        }
    }

}
