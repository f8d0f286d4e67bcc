/*
 * Declares text lookup by key, with or without arguments, and a static accessor that fetches the
 * implementation by bean name.
 */
package com.galdalin.confluence.snapshots.shared.service.contract;

import com.galdalin.confluence.snapshots.shared.infrastructure.util.PluginContainerManager;

public interface ComalaI18nBean {

    String getText(String i18nKey);

    String getText(String i18nKey, Object[] args);

    /**
     * Works only after PluginContainerManager has been constructed, because it reads that class's
     * static instance.
     */
    static ComalaI18nBean getComalaI18nBean() {
        return PluginContainerManager.getComponent("comalaI18nBean", ComalaI18nBean.class);
    }
}
