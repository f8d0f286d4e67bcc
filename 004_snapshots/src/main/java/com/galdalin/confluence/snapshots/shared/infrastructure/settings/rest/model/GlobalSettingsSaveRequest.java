/*
 * Holds the global settings fields sent for a save, checks them, and turns them into a
 * GlobalSettings object. A caller runs validate, passing whether a PAT is required, then
 * getGlobalSettings to build the domain object from the same four fields.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.settings.rest.model;

import com.galdalin.confluence.snapshots.shared.domain.model.exception.ValidationException;
import com.galdalin.confluence.snapshots.shared.domain.model.settings.GlobalSettings;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GlobalSettingsSaveRequest {
    private String collectionManager;
    private List<String> snapshotSpaces;
    private String pat;
    private String patUsername;

    /**
     * Every failing check adds its message to one set before anything is thrown, so a single
     * ValidationException reports all problems joined with "; ". The set is a HashSet, so the
     * order of messages in that text is not fixed. Example: a blank collectionManager and a null
     * snapshotSpaces with isPatRequired false give one exception carrying both messages.
     */
    public void validate(boolean isPatRequired) {
        HashSet<String> messages = new HashSet<>();
        // isBlank counts null, empty and whitespace-only values as missing.
        if (StringUtils.isBlank(collectionManager)) {
            messages.add("Collection Manager is empty");
        }
        // Only a null or empty list is rejected; a list holding blank strings passes.
        if (snapshotSpaces == null || snapshotSpaces.isEmpty()) {
            messages.add("Snapshots Spaces is empty");
        }
        // When a PAT is required, the PAT and its username must both be set; neither is checked
        // when a PAT is not required.
        if (isPatRequired) {
            if (StringUtils.isBlank(pat)) {
                messages.add("Personal Access Token is empty");
            }
            if (StringUtils.isBlank(patUsername)) {
                messages.add("Personal Access Token associated username is empty");
            }
        }
        if (!messages.isEmpty()) {
            throw new ValidationException(String.join("; ", messages));
        }
    }

    /**
     * Builds the object from the fields as they are and does not run validate itself, so null or
     * blank values pass through unless validate was called first.
     */
    public GlobalSettings getGlobalSettings() {
        return new GlobalSettings(collectionManager, snapshotSpaces, pat, patUsername);
    }

    public String getCollectionManager() {
        return collectionManager;
    }

    public List<String> getSnapshotSpaces() {
        return snapshotSpaces;
    }

    public String getPat() {
        return pat;
    }

    public String getPatUsername() {
        return patUsername;
    }

    public GlobalSettingsSaveRequest() {
    }

    public GlobalSettingsSaveRequest(String collectionManager, List<String> snapshotSpaces, String pat, String patUsername) {
        this.collectionManager = collectionManager;
        this.snapshotSpaces = snapshotSpaces;
        this.pat = pat;
        this.patUsername = patUsername;
    }
}
