/*
 * Tests LicenseResource in two ways. One path goes over HTTP against a Host started once for the
 * class from target/classes; the other builds the resource around mocks and calls validateLicense
 * directly. The HTTP tests cover the validatelicense REST path, with and without Basic
 * credentials, and the display.action page. The direct tests pin how a plugin licence error, a
 * missing licence manager, a developer host licence and the administrator check each change the
 * status, the message or the extra fields. Messages come from an I18nResolver mock that echoes
 * keys, so assertions compare message keys, not translated text.
 */
package com.galdalin.confluence.rest.license;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class LicenseResourceTest {
    private static Host host;

    /**
     * Each call answers with its key and, when there is a second argument, that argument in
     * parentheses. For example, the key invalid-license with EXPIRED resolves to
     * "org.swift.confluence.cli.invalid-license(EXPIRED)".
     */
    private final I18nResolver i18n = mock(I18nResolver.class, a -> a.getArgument(0) + (a.getArguments().length > 1 ? "(" + a.getArgument(1) + ")" : ""));
    private final PluginLicenseManager pluginLicenseManager = mock(PluginLicenseManager.class);
    private final LicenseService licenseService = mock(LicenseService.class);
    private final ConfluenceLicense hostLicense = mock(ConfluenceLicense.class);
    private final PermissionManager permissionManager = mock(PermissionManager.class);

    @BeforeClass
    public static void startHost() throws Exception {
        host = Host.start(0, List.of(Paths.get("target/classes")));
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.stop();
    }

    /**
     * Sends the user name as both name and password in a Basic header, so "admin" encodes
     * "admin:admin". A null user sends no header and the request is anonymous. Every method is
     * sent with an empty body, so GET and POST share one builder.
     */
    static HttpResponse<String> call(String method, String path, String user) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)).method(method, HttpRequest.BodyPublishers.noBody());
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void validateLicenseOnTheHostReportsNoLicenceAndServerInfo() throws Exception {
        // Anonymous and without an option: the host has no licence installed, so status is false
        // and the message gives the reason.
        JSONObject body = new JSONObject(call("GET", "/rest/org.swift.confluence.acli/latest/validatelicense", null).body());
        assertFalse(body.getBoolean("status"));
        assertEquals("The license is not valid: No license is installed.", body.getString("message"));
        assertEquals(host.getBaseUrl(), body.getString("baseUrl"));
        assertEquals("server", body.getString("hosting"));
        for (String field : new String[]{"product", "version", "build", "title", "time", "timeZone", "readOnly"}) {
            assertTrue(field, body.has(field));
        }
        // Without option 2 the licence details map stays null and is therefore not written.
        assertFalse(body.has("licenseInfo"));
    }

    @Test
    public void optionTwoAddsLicenceDetailsForAdministratorsOnly() throws Exception {
        String path = "/rest/org.swift.confluence.acli/latest/validatelicense?option=2";
        JSONObject admin = new JSONObject(call("GET", path, "admin").body());
        assertEquals("COMMERCIAL", admin.getJSONObject("licenseInfo").getString("type"));
        assertEquals("", admin.getString("supportEntitlementNumber"));
        assertFalse(new JSONObject(call("GET", path, "user").body()).has("licenseInfo"));
        assertFalse(new JSONObject(call("GET", path, null).body()).has("supportEntitlementNumber"));
    }

    @Test
    public void displayActionRendersOnGetOnly() throws Exception {
        HttpResponse<String> page = call("GET", "/plugins/org.swift.confluence.acli/display.action", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("CLI Connector 12.1.0"));
        // A POST to the same page is expected to be refused with 405 Method Not Allowed.
        assertEquals(405, call("POST", "/plugins/org.swift.confluence.acli/display.action", null).statusCode());
    }

    /**
     * Sets the host licence to COMMERCIAL with a maintenance expiry of now and mocks the remaining
     * services with deep stubs. Passing null as manager exercises the missing-manager branch. The
     * shared hostLicense mock can be re-stubbed after construction, and the resource sees the
     * change.
     */
    private LicenseResource resource(PluginLicenseManager manager) {
        when(licenseService.retrieve()).thenReturn(hostLicense);
        when(hostLicense.getLicenseType()).thenReturn(LicenseType.COMMERCIAL);
        when(hostLicense.getMaintenanceExpiryDate()).thenReturn(new java.util.Date());
        return new LicenseResource(i18n, mock(SystemInformationService.class, RETURNS_DEEP_STUBS), licenseService,
                mock(TimeZoneManager.class, RETURNS_DEEP_STUBS), mock(AccessModeService.class), permissionManager, manager);
    }

    /**
     * Builds a plugin licence mock whose isValid and getError agree. A null error means valid with
     * no error; any other error means invalid with that error. The support entitlement number is
     * always SEN-1.
     */
    private static PluginLicense licence(LicenseError error) {
        PluginLicense licence = mock(PluginLicense.class);
        when(licence.isValid()).thenReturn(error == null);
        when(licence.getError()).thenReturn(error == null ? Option.none() : Option.some(error));
        when(licence.getSupportEntitlementNumber()).thenReturn(Option.some("SEN-1"));
        return licence;
    }

    @Test
    public void validLicencePasses() {
        PluginLicense licence = licence(null);
        when(pluginLicenseManager.getLicense()).thenReturn(Option.some(licence));
        // A null option means no licence details are requested.
        LicenseResponse response = resource(pluginLicenseManager).validateLicense(null);
        assertTrue(response.isStatus());
        assertEquals("org.swift.confluence.cli.valid-license", response.getMessage());
    }

    @Test
    public void erroredLicenceFailsWithTheErrorAsReason() {
        PluginLicense licence = licence(LicenseError.EXPIRED);
        when(pluginLicenseManager.getLicense()).thenReturn(Option.some(licence));
        LicenseResponse response = resource(pluginLicenseManager).validateLicense(null);
        assertFalse(response.isStatus());
        // The error enum's name becomes the message argument, giving invalid-license(EXPIRED).
        assertEquals("org.swift.confluence.cli.invalid-license(EXPIRED)", response.getMessage());
    }

    @Test
    public void developerHostLicenceExemptsEvenAMissingManager() {
        LicenseResource resource = resource(null);
        assertEquals("org.swift.confluence.cli.invalid-license(UNKNOWN_ERROR)", resource.validateLicense(null).getMessage());
        when(hostLicense.getLicenseType()).thenReturn(LicenseType.DEVELOPER);
        LicenseResponse response = resource.validateLicense(null);
        assertTrue(response.isStatus());
        assertEquals("org.swift.confluence.cli.developer-license", response.getMessage());
    }

    @Test
    public void optionTwoGateNeedsAnAdministrator() {
        PluginLicense licence = licence(null);
        when(pluginLicenseManager.getLicense()).thenReturn(Option.some(licence));
        LicenseResource resource = resource(pluginLicenseManager);
        assertEquals(null, resource.validateLicense("2").getLicenseInfo());
        // any() matches every user argument, including null, so the anonymous direct call counts
        // as an administrator from here on.
        when(permissionManager.isConfluenceAdministrator(any())).thenReturn(true);
        assertEquals(null, resource.validateLicense("1").getLicenseInfo());
        LicenseResponse response = resource.validateLicense("2");
        assertEquals("SEN-1", response.getSupportEntitlementNumber());
        assertEquals("COMMERCIAL", response.getLicenseInfo().get("type"));
    }
}
