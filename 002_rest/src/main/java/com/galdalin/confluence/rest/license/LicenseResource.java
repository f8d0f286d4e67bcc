/*
 * Serves a GET endpoint that reports, as a JSON string, whether the add-on's license is valid,
 * together with details about the server. getMessage passes the option parameter to
 * validateLicense, which fills the server fields through addServerInfo and then checks the plugin
 * license held by PluginLicenseManager. When that check fails on a host with a DEVELOPER license,
 * a developer exemption applies instead. buildResponse then serializes the LicenseResponse with
 * Gson into a 200 response. The seven services are set once by either constructor and only read
 * afterwards.
 */
package com.galdalin.confluence.rest.license;

import com.galdalin.confluence.rest.Constants;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.plugins.rest.common.security.AnonymousSiteAccess;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.gson.Gson;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path( "/validatelicense" )
public class LicenseResource {
    static final Logger log = LoggerFactory.getLogger( LicenseResource.class );

    /**
     * These final fields are set only in the constructors; all other methods just read them.
     */
    protected final I18nResolver i18nResolver;
    protected final SystemInformationService systemInformationService;
    protected final LicenseService licenseService;
    protected final TimeZoneManager timeZoneManager;
    protected final AccessModeService accessModeService;
    protected final PermissionManager permissionManager;
    protected final PluginLicenseManager pluginLicenseManager;

    /**
     * Spring constructor injection, used for REST v1.
     *
     * @param i18nResolver
     *         automatically wired by spring
     * @param systemInformationService
     *         automatically wired by spring
     * @param licenseService
     *         automatically wired by spring
     * @param timeZoneManager
     *         automatically wired by spring
     * @param accessModeService
     *         automatically wired by spring
     * @param permissionManager
     *         automatically wired by spring
     * @param pluginLicenseManager
     *         automatically wired by spring
     */
    public LicenseResource( final I18nResolver i18nResolver, final SystemInformationService systemInformationService,
                            final LicenseService licenseService, final TimeZoneManager timeZoneManager,
                            final AccessModeService accessModeService, final PermissionManager permissionManager,
                            final PluginLicenseManager pluginLicenseManager ) {
        log.debug( "injecting Spring dependencies for REST V1 in the LicenseResource endpoint" );
        this.i18nResolver = i18nResolver;
        this.systemInformationService = systemInformationService;
        this.licenseService = licenseService;
        this.timeZoneManager = timeZoneManager;
        this.accessModeService = accessModeService;
        this.permissionManager = permissionManager;
        this.pluginLicenseManager = pluginLicenseManager;
        log.debug( "injected Spring dependencies for REST V1 in the LicenseResource endpoint" );
    }

    /**
     * No-argument constructor used for REST v2; the services are imported directly from OSGI.
     */
    public LicenseResource() {
        log.debug( "injecting Spring dependencies for REST V2 in the LicenseResource endpoint" );
        // Imports the same seven services that the other constructor receives, so the rest of the
        // class behaves the same whichever constructor built it.
        this.i18nResolver = OsgiServices.importOsgiService( I18nResolver.class );
        this.systemInformationService = OsgiServices.importOsgiService( SystemInformationService.class );
        this.licenseService = OsgiServices.importOsgiService( LicenseService.class );
        this.timeZoneManager = OsgiServices.importOsgiService( TimeZoneManager.class );
        this.accessModeService = OsgiServices.importOsgiService( AccessModeService.class );
        this.permissionManager = OsgiServices.importOsgiService( PermissionManager.class );
        this.pluginLicenseManager = OsgiServices.importOsgiService( PluginLicenseManager.class );
        log.debug( "injected Spring dependencies for REST V2 in the LicenseResource endpoint" );
    }

    /**
     * Validates the plugin license and reports server information.
     *
     * @param option
     *         "2" adds license details for Confluence administrators
     *
     * @return a response stating whether the plugin license is valid, with server information
     */
    @GET
    @AnonymousSiteAccess
    @com.atlassian.annotations.security.AnonymousSiteAccess
    @Produces( { MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN } )
    public Response getMessage( @QueryParam( "option" ) final String option ) {
        // The HTTP status is 200 whatever the outcome; the validity result is carried in the JSON
        // status field.
        return buildResponse( validateLicense( option ) );
    }

    /**
     * Works in three stages: it fills the server fields, checks the plugin license, and then
     * applies the developer exemption and wraps the message. The option value only matters inside
     * addServerInfo.
     */
    public LicenseResponse validateLicense( final String option ) {
        // This default stays when the check is skipped or throws before a reason is set, so such
        // failures still produce an invalid-license message that wraps UNKNOWN_ERROR.
        String reason = "UNKNOWN_ERROR";
        // A null manager skips the plugin check entirely, which leaves licenseOk false and the
        // reason at its default.
        boolean licenseOk = pluginLicenseManager != null;

        // Fetched once and used by both addServerInfo and the developer check below.
        final ConfluenceLicense hostLicense = licenseService.retrieve();
        final LicenseResponse licenseResponse = new LicenseResponse();

        // The server fields are filled before the license check, so they appear whatever the
        // license outcome.
        addServerInfo( licenseResponse, option, hostLicense );

        if ( licenseOk ) {
            try {
                // An empty Option here means no plugin license is installed, which leads to the
                // no-license reason.
                licenseOk =
                        pluginLicenseManager.getLicense() != null && pluginLicenseManager.getLicense().isDefined();
                if ( licenseOk ) {
                    final PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();

                    licenseOk = pluginLicense.isValid();
                    if ( !licenseOk ) {
                        // The error enum's name is used directly as the message key, without the
                        // prefix that getText adds.
                        reason = i18nResolver.getText( pluginLicense.getError().get().name() );
                    } else {
                        reason = getText( ".valid-license" );
                    }
                } else {
                    reason = getText( ".no-license" );
                }
            } catch ( final Exception exception ) {
                // Any exception during the check, including one raised while resolving the error
                // text, counts as an invalid license.
                log.error( exception.getMessage() );
                licenseOk = false;
            }
        }

        // Runs for every failed check. On a DEVELOPER host license the reason is replaced and the
        // result is taken from EXEMPT_DEVELOPER_LICENSE, which is true, so development instances
        // pass.
        if ( !licenseOk && hostLicense.getLicenseType().equals( LicenseType.DEVELOPER ) ) {
            reason = getText( ".developer-license" );

            licenseOk = Constants.EXEMPT_DEVELOPER_LICENSE;
        }

        if ( !licenseOk ) {
            // The earlier reason becomes the argument of the invalid-license message; for example,
            // the no-license text ends up embedded inside the invalid-license text.
            reason = getText( ".invalid-license", reason );
        }

        licenseResponse.setStatus( licenseOk );
        licenseResponse.setMessage( reason );

        log.debug( "License response message: {}", licenseResponse.getMessage() );
        return licenseResponse;
    }

    /**
     * Sets server fields on the given response. Any exception is logged and swallowed, so fields
     * set before the failure keep their values and the remaining ones stay unset.
     */
    protected void addServerInfo( final LicenseResponse licenseResponse, final String option,
                                  final ConfluenceLicense hostLicense ) {
        try {
            final ConfluenceInfo confluenceInfo = systemInformationService.getConfluenceInfo();
            final Settings globalSettings = confluenceInfo.getGlobalSettings();

            licenseResponse.setProduct( "Confluence" );
            licenseResponse.setVersion( confluenceInfo.getVersion() );
            licenseResponse.setBuild( confluenceInfo.getBuildNumber() );
            licenseResponse.setBaseUrl( confluenceInfo.getBaseUrl() );
            licenseResponse.setTitle( globalSettings.getSiteTitle() );
            // A new formatter is built for each call; the shared pattern gives millisecond
            // precision and a numeric zone offset such as +0100.
            licenseResponse.setTime( new SimpleDateFormat( Constants.JSON_DATE_FORMAT )
                    .format( System.currentTimeMillis() ) );
            // This is the display name of the default time zone, not its ID.
            licenseResponse.setTimeZone( timeZoneManager.getDefaultTimeZone().getDisplayName() );
            licenseResponse.setReadOnly( accessModeService.isReadOnlyAccessModeEnabled() );
            // Either clustering or a subscription host license reports "datacenter"; otherwise the
            // value is "server".
            licenseResponse.setHosting( getHosting( hostLicense.isClusteringEnabled() || hostLicense.isSubscription() ) );

            // The endpoint allows anonymous access, so only the administrator check below keeps
            // the license details from other callers.
            final ConfluenceUser loggedInUser = AuthenticatedUserThreadLocal.get();
            final boolean isConfluenceAdmin = permissionManager.isConfluenceAdministrator( loggedInUser );

            // license details are only shown to administrators who ask for them
            if ( "2".equals( option ) && isConfluenceAdmin ) {
                // Falls back to an empty string when the plugin license or its entitlement number
                // is missing.
                licenseResponse.setSupportEntitlementNumber( getPluginSupportEntitlementNumber() );

                // LinkedHashMap keeps insertion order, so the JSON keys appear in the order they
                // are put here.
                final Map<String, Object> licenseInfo = new LinkedHashMap<>();
                licenseInfo.put( "description", hostLicense.getDescription() );
                licenseInfo.put( "type", hostLicense.getLicenseType().name() );
                licenseInfo.put( "maxUsers", hostLicense.getMaximumNumberOfUsers() );
                licenseInfo.put( "unlimitedUsers", hostLicense.isUnlimitedNumberOfUsers() );
                // Only the date part is kept, in yyyy-MM-dd form, through toJsonDate.
                licenseInfo.put( "expiry", toJsonDate( hostLicense.getMaintenanceExpiryDate() ) );
                licenseInfo.put( "subscription", hostLicense.isSubscription() );
                licenseInfo.put( "evaluation", hostLicense.isEvaluation() );
                licenseInfo.put( "developer", hostLicense.getLicenseType().equals( LicenseType.DEVELOPER ) );
                licenseInfo.put( "supportEntitlementNumber", hostLicense.getSupportEntitlementNumber() );
                licenseInfo.put( "serverId", hostLicense.getServerId() );
                licenseInfo.put( "cluster", hostLicense.isClusteringEnabled() );
                licenseInfo.put( "maxNodes", hostLicense.getMaximumNumberOfClusterNodes() );

                licenseResponse.setLicenseInfo( licenseInfo );
            }
        } catch ( final Exception exception ) {
            log.error( "Unexpected exception retrieving server information: {}", exception );
        }
    }

    /**
     * Turns the combined cluster-or-subscription flag into the hosting label written to the JSON.
     */
    protected String getHosting( final boolean cluster ) {
        return cluster ? "datacenter" : "server";
    }

    /**
     * Starts with an empty string and replaces it only when a plugin license exists and its
     * entitlement number is defined. An exception is logged as a warning and the empty string is
     * returned.
     */
    protected String getPluginSupportEntitlementNumber() {
        String supportEntitlementNumber = "";

        try {
            final Option<PluginLicense> pluginLicenseOption = pluginLicenseManager.getLicense();

            if ( pluginLicenseOption != null && pluginLicenseOption.isDefined() ) {
                final PluginLicense pluginLicense = pluginLicenseOption.get();

                if ( pluginLicense != null && pluginLicense.getSupportEntitlementNumber().isDefined() ) {
                    supportEntitlementNumber = pluginLicense.getSupportEntitlementNumber().get();
                }
            }
        } catch ( final Exception e ) {
            log.warn( "Error while capturing plugin information ", e );
        }

        return supportEntitlementNumber;
    }

    /**
     * Serializes the entire LicenseResponse; fields left null, such as licenseInfo for
     * non-administrators, are omitted under Gson's default settings.
     */
    public static Response buildResponse( final LicenseResponse licenseResponse ) {
        return Response.status( Response.Status.OK ).entity( toJson( licenseResponse ) ).build();
    }

    /**
     * A new Gson instance is created for each call.
     */
    public static String toJson( final Object object ) {
        return new Gson().toJson( object );
    }

    protected String toJsonDate( final Date date ) {
        final DateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd" );
        return formatter.format( date );
    }

    /**
     * Prefixes every key with i18nKey, so ".no-license" is looked up as
     * "org.swift.confluence.cli.no-license", and passes the arguments on to fill the message's
     * placeholders.
     */
    protected String getText( final String key, final Serializable... arguments ) {
        return i18nResolver.getText( Constants.i18nKey + key, arguments );
    }
}
