/*
 * Stores and loads the single GlobalSettings record under one fixed key. The PAT is encrypted on
 * save and decrypted on load only when a PAT is required. That condition is worked out again on
 * every call from ConfluenceUtils, so a token round-trips only if save and get see the same
 * answer. A token saved while not required stays plain, and one saved while required comes back
 * encrypted if the condition later turns false.
 */
package com.galdalin.confluence.snapshots.shared.service;

import com.galdalin.confluence.snapshots.shared.domain.model.settings.GlobalSettings;
import com.galdalin.confluence.snapshots.shared.infrastructure.encryption.contract.EncryptionUtil;
import com.galdalin.confluence.snapshots.shared.infrastructure.settings.repository.contract.SettingsRepository;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;
import com.galdalin.confluence.snapshots.shared.service.contract.GlobalSettingsService;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnapshotsGlobalSettingsService implements GlobalSettingsService {
    public static final String GLOBAL_SETTINGS_KEY = "global.settings";
    private final SettingsRepository<GlobalSettings> settingsRepository;
    private final EncryptionUtil encryptionUtil;
    private final ConfluenceUtils confluenceUtils;

    @Autowired
    public SnapshotsGlobalSettingsService(SettingsRepository<GlobalSettings> settingsRepository, EncryptionUtil encryptionUtil,
                                          ConfluenceUtils confluenceUtils) {
        this.settingsRepository = settingsRepository;
        this.encryptionUtil = encryptionUtil;
        this.confluenceUtils = confluenceUtils;
    }

    @Override
    public void save(GlobalSettings globalSettings) {
        // The token is encrypted only when a PAT is required and the token is present, the same
        // condition under which get() decrypts it. Otherwise the settings are stored unchanged.
        if (isPatRequired() && StringUtils.isNotBlank(globalSettings.getPat())) {
            // What gets stored is the object returned by clone with the encrypted token in place
            // of the plain one.
            globalSettings = globalSettings.clone(encryptionUtil.encrypt(globalSettings.getPat()));
        }
        settingsRepository.save(globalSettings, GLOBAL_SETTINGS_KEY);
    }

    @Override
    public GlobalSettings get() {
        GlobalSettings globalSettings = settingsRepository.get(GLOBAL_SETTINGS_KEY, GlobalSettings.class);
        // When nothing has been stored yet, defaults are returned: the "confluence-administrators"
        // collection manager and a wildcard space list, with no PAT. These defaults are not saved.
        if (globalSettings == null) {
            return new GlobalSettings(
                    "confluence-administrators", Arrays.asList("*"));
        }
        // The null check plus isBlank matches the isNotBlank test in save, so a blank stored token
        // is returned as is.
        if (isPatRequired() && globalSettings.getPat() != null && !globalSettings.getPat().isBlank()) {
            return globalSettings.clone(encryptionUtil.decrypt(globalSettings.getPat()));
        }

        return globalSettings;
    }

    @Override
    public boolean isPatRequired() {
        // True only when both checks pass. Either check returning false means no PAT is needed,
        // and save and get then leave the token untouched.
        return confluenceUtils.isConfluenceLessThan7_20() && confluenceUtils.isCdmInstalled();
    }

    @Override
    public boolean isConfluence9() {
        return confluenceUtils.isConfluence9OrHigher();
    }
}
