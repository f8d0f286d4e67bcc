/*
 * Base for REST resources: holds the injected plugin license manager, i18n resolver, system
 * information service and host license service, plus a logger named after the concrete subclass.
 * Subclasses pass these four to the constructor and use getText to resolve messages under the
 * shared key prefix.
 */
package com.galdalin.confluence.rest;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractResource {
    /**
     * getClass() returns the runtime subclass, so each resource logs under its own class name.
     */
    protected final Logger log = LoggerFactory.getLogger( getClass() );

    protected final PluginLicenseManager licenseManager;
    protected final I18nResolver i18nResolver;
    protected final SystemInformationService systemInformationService;
    protected final LicenseService licenseService;

	/**
	 * AbstractResource
	 * 
	 * @param licenseManager LicenseManager dependency injection
	 * @param i18nResolver ResourceI18nResolver dependency injection
	 * @param systemInformationService SystemInformationService dependency injection
	 * @param licenseService Override license check dependency injection
	 */

    public AbstractResource( PluginLicenseManager licenseManager, I18nResolver i18nResolver,
    		SystemInformationService systemInformationService, LicenseService licenseService ) {
        this.licenseManager = licenseManager;
        this.i18nResolver = i18nResolver;
		this.systemInformationService = systemInformationService;
		this.licenseService = licenseService;
    }

    /**
     * Prepends Constants.i18nKey, so a relative key such as ".no-license" becomes
     * "org.swift.confluence.cli.no-license"; the arguments fill that message's placeholders.
     */
    protected String getText(String key, Serializable... arguments) {
    	return i18nResolver.getText( Constants.i18nKey + key, arguments);
    }
}
