/*
 * Implements ComalaI18nBean by getting translated text from Confluence's I18NBeanFactory. The bean
 * is registered under the name comalaI18nBean, which is the name ComalaI18nBean.getComalaI18nBean
 * fetches. Each call asks the factory for an I18NBean instead of keeping one in a field.
 */
package com.galdalin.confluence.snapshots.shared.service;

import com.galdalin.confluence.snapshots.shared.service.contract.ComalaI18nBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

@Component("comalaI18nBean")
public class SnapshotsI18nBean implements ComalaI18nBean {

    private final I18NBeanFactory i18nBeanFactory;

    public SnapshotsI18nBean(@ComponentImport I18NBeanFactory i18nBeanFactory) {
        this.i18nBeanFactory = i18nBeanFactory;
    }

    @Override
    public String getText(String i18nKey) {
        return i18nBeanFactory.getI18NBean().getText(i18nKey);
    }

    @Override
    public String getText(String i18nKey, Object[] args) {
        return i18nBeanFactory.getI18NBean().getText(i18nKey, args);
    }
}
