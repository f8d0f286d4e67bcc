/*
 * Tests this module's LicenseResource, which decides from the plugin licence and the host licence
 * type and otherwise reads the verdict of a sibling validatelicense endpoint under the acli REST
 * path. The Host loads both the 002_rest classes and this module's classes, so the call on the
 * host reaches a real sibling that reports no licence. Direct tests build the resource around
 * mocks and point the base URL at the Host, at a local HttpServer that answers status true, or at
 * a path that is not served.
 */
package com.galdalin.confluence.rest.license;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.Host;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class LicenseResourceTest {
    private static Host host;

    private final I18nResolver i18n = mock(I18nResolver.class, a -> a.getArgument(0) + (a.getArguments().length > 1 ? "(" + a.getArgument(1) + ")" : ""));
    private final PluginLicenseManager pluginLicenseManager = mock(PluginLicenseManager.class);
    /**
     * Deep stubs let retrieve().getLicenseType() be stubbed as one chain. retrieve keeps returning
     * the same inner mock, so stubbing it again changes the answer for a resource that was already
     * built.
     */
    private final LicenseService licenseService = mock(LicenseService.class, RETURNS_DEEP_STUBS);
    /**
     * Deep stubs here let getConfluenceInfo().getBaseUrl() be stubbed per resource as the address
     * the sibling is reached at.
     */
    private final SystemInformationService systemInformationService = mock(SystemInformationService.class, RETURNS_DEEP_STUBS);

    @BeforeClass
    public static void startHost() throws Exception {
        // Both class directories are loaded so the sibling's REST path exists on the same host as
        // this module's path.
        host = Host.start(0, List.of(Paths.get("../002_rest/target/classes"), Paths.get("target/classes")));
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.stop();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // Sends an anonymous GET; this module's tests never send credentials.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void validateLicenseOnTheHostAsksTheSiblingAndRefuses() throws Exception {
        // The expected message is the same text the sibling gives when no licence is installed,
        // while baseUrl must match the host.
        JSONObject body = new JSONObject(get("/rest/org.swift.confluence.cli/latest/validatelicense").body());
        assertFalse(body.getBoolean("status"));
        assertEquals("The license is not valid: No license is installed.", body.getString("message"));
        assertEquals(host.getBaseUrl(), body.getString("baseUrl"));
        assertTrue(body.has("timeZone") && body.has("build") && body.has("title"));
    }

    @Test
    public void displayActionRenders() throws Exception {
        HttpResponse<String> page = get("/plugins/org.swift.confluence.cli/display.action");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("CLI 5.7.0"));
    }

    /**
     * Each call re-stubs the host licence to COMMERCIAL and sets the base URL that the resource
     * uses to reach the sibling.
     */
    private LicenseResource resource(PluginLicenseManager manager, String baseUrl) {
        when(licenseService.retrieve().getLicenseType()).thenReturn(LicenseType.COMMERCIAL);
        when(systemInformationService.getConfluenceInfo().getBaseUrl()).thenReturn(baseUrl);
        return new LicenseResource(manager, i18n, systemInformationService, licenseService);
    }

    /**
     * Installs a plugin licence whose isValid and getError agree: a null error means valid, any
     * other error means invalid with that error.
     */
    private void install(LicenseError error) {
        PluginLicense licence = mock(PluginLicense.class);
        when(licence.isValid()).thenReturn(error == null);
        when(licence.getError()).thenReturn(error == null ? Option.none() : Option.some(error));
        when(pluginLicenseManager.getLicense()).thenReturn(Option.some(licence));
    }

    @Test
    public void pluginLicenceDecidesBeforeDelegation() {
        install(null);
        assertEquals("org.swift.confluence.cli.valid-license", resource(pluginLicenseManager, host.getBaseUrl()).validateLicense().getMessage());
        install(LicenseError.VERSION_MISMATCH);
        LicenseResponse response = resource(pluginLicenseManager, host.getBaseUrl()).validateLicense();
        assertFalse(response.isStatus());
        assertEquals("org.swift.confluence.cli.invalid-license(VERSION_MISMATCH)", response.getMessage());
    }

    @Test
    public void developerHostLicenceExemptsAMissingManager() {
        LicenseResource resource = resource(null, host.getBaseUrl());
        assertEquals("org.swift.confluence.cli.invalid-license(UNKNOWN_ERROR)", resource.validateLicense().getMessage());
        when(licenseService.retrieve().getLicenseType()).thenReturn(LicenseType.DEVELOPER);
        assertEquals("org.swift.confluence.cli.developer-license", resource.validateLicense().getMessage());
    }

    @Test
    public void delegationReadsTheSiblingsStatus() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers requests under the
        // sibling's validatelicense path with a JSON body whose status is true.
        HttpServer sibling = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        sibling.createContext("/rest/org.swift.confluence.acli/latest/validatelicense", exchange -> {
            byte[] body = "{\"status\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        sibling.start();
        try {
            // No plugin licence is installed at all, so the decision falls to the sibling.
            when(pluginLicenseManager.getLicense()).thenReturn(Option.none());
            LicenseResponse response = resource(pluginLicenseManager, "http://localhost:" + sibling.getAddress().getPort()).validateLicense();
            assertTrue(response.isStatus());
            assertEquals("org.swift.confluence.cli.valid-license-delegated", response.getMessage());
            // With /missing appended to the base URL, the sibling path is no longer served and the
            // status comes out false.
            assertFalse(resource(pluginLicenseManager, "http://localhost:" + sibling.getAddress().getPort() + "/missing").validateLicense().isStatus());
        } finally {
            // A delay of zero stops the server at once, and finally runs this whether or not an
            // assertion failed.
            sibling.stop(0);
        }
    }
}
