package com.galdalin.confluence.snapshots.shared.infrastructure.settings.actions;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

/**
 * GlobalSettingsAction class
 *
 * Action for the global settings page; loading always succeeds.
 *
 */
public class GlobalSettingsAction extends AbstractSpaceAction {

    /**
     * Always returns the "success" result; nothing is checked here.
     */
    public String load() {
        return "success";
    }
}
