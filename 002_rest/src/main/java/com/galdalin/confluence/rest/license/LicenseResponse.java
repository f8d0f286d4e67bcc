/*
 * Holds the body that the validatelicense endpoint returns: the verdict with its message, server
 * details and, for administrators asking with option 2, the support entitlement number and a
 * licence details map. It is a plain mutable bean with no logic, filled through its setters and
 * read back through its getters.
 */
package com.galdalin.confluence.rest.license;

import java.util.Map;

/**
 * Body of the validatelicense response, serialised by Gson; fields left null are not written.
 */
public class LicenseResponse {
    /**
     * Primitive, so it can never be null and is written in every body, as false when nothing set
     * it.
     */
    private boolean status;
    private String message;
    private String product;
    private String version;
    private String build;
    private String baseUrl;
    private String title;
    private String time;
    private String timeZone;
    /**
     * Also primitive and so always present; the host test checks for it among the server fields.
     */
    private boolean readOnly;
    /**
     * The host test expects the value "server" here.
     */
    private String hosting;
    /**
     * Stays null, and so absent from the JSON, unless an administrator asked with option 2. With
     * no licence installed on the host, the test expects an empty string; a plugin licence
     * supplies its own number, such as SEN-1.
     */
    private String supportEntitlementNumber;
    /**
     * Licence details keyed by name, for example "type" mapped to "COMMERCIAL". It stays null,
     * hence omitted, for requests without option 2 and for callers who are not administrators.
     */
    private Map<String, Object> licenseInfo;

    public boolean isStatus() {
        return status;
    }

    public void setStatus( final boolean status ) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage( final String message ) {
        this.message = message;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct( final String product ) {
        this.product = product;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion( final String version ) {
        this.version = version;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild( final String build ) {
        this.build = build;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl( final String baseUrl ) {
        this.baseUrl = baseUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( final String title ) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime( final String time ) {
        this.time = time;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone( final String timeZone ) {
        this.timeZone = timeZone;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly( final boolean readOnly ) {
        this.readOnly = readOnly;
    }

    public String getHosting() {
        return hosting;
    }

    public void setHosting( final String hosting ) {
        this.hosting = hosting;
    }

    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }

    public void setSupportEntitlementNumber( final String supportEntitlementNumber ) {
        this.supportEntitlementNumber = supportEntitlementNumber;
    }

    public Map<String, Object> getLicenseInfo() {
        return licenseInfo;
    }

    public void setLicenseInfo( final Map<String, Object> licenseInfo ) {
        this.licenseInfo = licenseInfo;
    }
}
