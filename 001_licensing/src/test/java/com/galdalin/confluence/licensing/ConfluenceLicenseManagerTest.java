/*
 * Tests ConfluenceLicenseManager in two ways. First, it is reached as a service exported by a Host
 * started over target/classes and called through reflection. Second, it is called directly through
 * one manager built from mocks. The direct manager gets null for its first and third constructor
 * arguments, so only the plugin licence manager, the system information service and the host
 * licence service are stubbed. Stubs are replaced between assertions inside a test, and each
 * assertion sees the latest stubbing. The brineren.dev system property is cleared after every
 * test.
 */
package com.galdalin.confluence.licensing;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import org.junit.After;
import org.junit.Test;
import standin.Host;

import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class ConfluenceLicenseManagerTest {
    private final PluginLicenseManager pluginLicenseManager = mock(PluginLicenseManager.class);
    /**
     * Deep stubs let getConfluenceInfo().isDevMode() be stubbed as one chain. The chain hands back
     * the same inner mock each time, so stubbing it again later in a test takes effect on the same
     * manager.
     */
    private final SystemInformationService systemInformationService = mock(SystemInformationService.class, RETURNS_DEEP_STUBS);
    private final LicenseService licenseService = mock(LicenseService.class);
    private final ConfluenceLicenseManager manager =
            new ConfluenceLicenseManager(null, pluginLicenseManager, null, systemInformationService, licenseService);

    @After
    public void clearProperty() {
        // System properties are shared by the whole JVM, so the TRUE set in the development-mode
        // test would otherwise stay set for every later test.
        System.clearProperty("brineren.dev");
    }

    @Test
    public void hostOffersTheLicenceManagerThatFindsNoLicence() throws Exception {
        // Port 0 lets the host pick any free port. The service is then found under the
        // LicenseManager interface name and its methods are invoked reflectively instead of
        // through a cast.
        Host host = Host.start(0, List.of(Paths.get("target/classes")));
        try {
            Object service = host.getExported().get(LicenseManager.class.getName());
            assertEquals("ConfluenceLicenseManager", service.getClass().getSimpleName());
            assertEquals(false, service.getClass().getMethod("isLicensed").invoke(service));
            assertEquals("Publishing", service.getClass().getMethod("getAppName").invoke(service));
            String html = (String) service.getClass().getMethod("getLicenseMessageHtml").invoke(service);
            // Passing html as the assertion message prints the actual markup when either expected
            // phrase is missing.
            assertTrue(html, html.contains("Publishing is not licensed") && html.contains("No licence is installed"));
        } finally {
            // Stopping in finally releases the host even when an assertion above fails.
            host.stop();
        }
    }

    @Test
    public void licenceCountsOnlyWhenPresentWithoutError() {
        PluginLicense errored = mock(PluginLicense.class);
        when(errored.getError()).thenReturn(Option.some(LicenseError.EXPIRED));
        when(pluginLicenseManager.getLicense()).thenReturn(Option.some(errored));
        assertFalse(manager.isLicensed());
        // The errored licence is still returned by getLicense, so callers can inspect it even
        // though isLicensed said false.
        assertTrue(manager.getLicense().isPresent());

        PluginLicense valid = mock(PluginLicense.class);
        when(valid.getError()).thenReturn(Option.none());
        when(pluginLicenseManager.getLicense()).thenReturn(Option.some(valid));
        assertTrue(manager.isLicensed());

        when(pluginLicenseManager.getLicense()).thenReturn(Option.none());
        assertFalse(manager.isLicensed());
    }

    @Test
    public void developmentModeNeedsDevModePropertyAndDeveloperLicence() {
        ConfluenceLicense licence = mock(ConfluenceLicense.class);
        when(licence.getLicenseType()).thenReturn(LicenseType.TESTING);
        when(licenseService.retrieve()).thenReturn(licence);
        when(systemInformationService.getConfluenceInfo().isDevMode()).thenReturn(true);
        assertFalse(manager.isDevelopmentMode());

        System.setProperty("brineren.dev", "TRUE");
        assertTrue(manager.isDevelopmentMode());

        when(licence.getLicenseType()).thenReturn(LicenseType.COMMERCIAL);
        assertFalse(manager.isDevelopmentMode());

        when(licence.getLicenseType()).thenReturn(LicenseType.DEVELOPER);
        when(systemInformationService.getConfluenceInfo().isDevMode()).thenReturn(false);
        assertFalse(manager.isDevelopmentMode());
    }
}
