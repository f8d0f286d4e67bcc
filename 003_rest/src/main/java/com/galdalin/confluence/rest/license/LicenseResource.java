/*
 * Serves an anonymous GET endpoint that reports as JSON whether this plugin may run.
 * validateLicense first fills a LicenseResponse with server details. It then tries three checks in
 * order: the plugin license from the license manager, a developer host license, and an HTTP call
 * to another validation endpoint on the same base url. The first check that passes sets the status
 * and message; if none passes, the last reason is wrapped in an invalid-license message, and
 * buildResponse serializes the result with Gson.
 */
package com.galdalin.confluence.rest.license;

import com.galdalin.confluence.rest.AbstractResource;
import com.galdalin.confluence.rest.Constants;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.confluence.status.service.systeminfo.ConfluenceInfo;
import com.atlassian.extras.api.LicenseType;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("/validatelicense")
public class LicenseResource extends AbstractResource {

	/**
	 * LicenseResource
	 *
	 * @param licenseManager PluginLicenseManager dependency injection
	 * @param i18nResolver I18nResolver dependency injection
	 * @param systemInformationService SystemInformationService dependency injection
	 * @param licenseService LicenseService dependency injection
	 */

    public LicenseResource(PluginLicenseManager licenseManager, I18nResolver i18nResolver,
    		SystemInformationService systemInformationService, LicenseService licenseService) {
    	super(licenseManager, i18nResolver,	systemInformationService, licenseService);
    }
    
    /**
     * Anonymous access lets callers without a login ask for the license state.
     */
    @GET
    @AnonymousAllowed
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    public Response getMessage() {
    	return buildResponse(validateLicense());
    }
    
	public LicenseResponse validateLicense() {
		String reason = "UNKNOWN_ERROR";
		// Starts true only if a license manager was injected; with none, the plugin license checks
		// are skipped and reason stays UNKNOWN_ERROR unless a fallback replaces it.
		boolean licenseOk = null != licenseManager;
		LicenseResponse licenseResponse = new LicenseResponse();
		
		// Must run before the delegated check, which reads the base url stored here.
		addServerInfo(licenseResponse);
		
		if (licenseOk) {
			try {
				// isDefined is false when no plugin license is installed, which gives the
				// .no-license reason.
				licenseOk = null != licenseManager.getLicense() && licenseManager.getLicense().isDefined();
				
				if (licenseOk) {
		    		PluginLicense pluginLicense = licenseManager.getLicense().get();
		    		licenseOk = pluginLicense.isValid();
		    		
		    		if (licenseOk) {
		    			reason = getText(".valid-license");
		    		} else {
		    			// The error name is looked up as a full key, without the Constants.i18nKey
		    			// prefix that getText adds.
		    			reason = i18nResolver.getText(pluginLicense.getError().get().name());
		    		}
				} else {
					reason = getText(".no-license");
				}
			} catch (Exception e) {
				// An exception leaves reason at its last value, e.g. UNKNOWN_ERROR if it came
				// before any reason was set, and control falls through to the fallbacks.
				log.error(e.getMessage());
				
				licenseOk = false;
			}
		}
		
		// The host license is read only when the plugin license failed; a developer host license
		// passes while EXEMPT_DEVELOPER_LICENSE is true.
		if (!licenseOk && licenseService.retrieve().getLicenseType().equals(LicenseType.DEVELOPER)) {
	    	if (Constants.EXEMPT_DEVELOPER_LICENSE) {
	    		reason = getText(".developer-license");
				licenseOk = true;
	    	}
		}
		
		if (!licenseOk) {
			// delegatedLicense returns false on any connection, HTTP or parse problem, so a failed
			// call just keeps licenseOk false.
			if (delegatedLicense(licenseResponse.getBaseUrl())) {
				licenseOk = true;
				
                log.debug("delegated run cli plugin license is valid");

                reason = getText(".valid-license-delegated");
			}
		}
		
		if (!licenseOk) {
			// The previous reason becomes the message argument; e.g. with no plugin license, the
			// .no-license text is embedded in the .invalid-license message.
			reason = getText(".invalid-license", reason);
		}
		
		licenseResponse.setStatus(licenseOk);
		licenseResponse.setMessage(reason);

        if (log.isDebugEnabled()) {
			log.debug("License response message: {}", licenseResponse.getMessage());
        }
		
		return licenseResponse;
	}
	
	/**
	 * Add the server information to LicenseResponse 
	 * 
	 * @param licenseResponse LicenseResponse
	 */
	
	protected void addServerInfo(LicenseResponse licenseResponse) {
		// The setters run in order inside one try, so if a later call throws, fields already set
		// are kept and the rest stay unset; the error is only logged.
		try {
			ConfluenceInfo confluenceInfo = systemInformationService.getConfluenceInfo();
			Settings globalSettings = confluenceInfo.getGlobalSettings();
			
			licenseResponse.setProduct("Confluence");
			licenseResponse.setVersion(confluenceInfo.getVersion());
			licenseResponse.setBuild(confluenceInfo.getBuildNumber());
			licenseResponse.setBaseUrl(confluenceInfo.getBaseUrl());
			licenseResponse.setTitle(globalSettings.getSiteTitle());
			
			// A new SimpleDateFormat per call, since instances are not thread-safe; the pattern
			// gives JVM-default-zone time with milliseconds and a numeric offset such as +0000.
			licenseResponse.setTime(
					new SimpleDateFormat(Constants.JSON_DATE_FORMAT).format(System.currentTimeMillis()));
			licenseResponse.setTimeZone(
					globalSettings.getTimeZone().getWrappedTimeZone().getDisplayName());
		} catch (Exception e) {
			log.error("Unexpected exception retrieving server information: {}", e);
		}
	}

    /**
     * Asks the Run CLI Actions plugin on the same server (reached through the
     * given base url) whether its license is valid.
     *
     * @param baseUrl base url of this server
     * @return the "status" value of the remote license response, false on any error
     */
    private boolean delegatedLicense(String baseUrl) {
        log.debug("attempt to get run cli actions license");
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        boolean status = false;
        try {
            // A null base url yields "null/rest/...", which has no protocol and ends in the
            // MalformedURLException branch.
            URL url = new URL(baseUrl + Constants.DELEGATED_LICENSE_URL);
            connection = (HttpURLConnection)url.openConnection();
            connection.setInstanceFollowRedirects(true);
            // Any status other than 200 leaves status false; a 404 is logged only at debug level,
            // other codes as errors.
            if (connection.getResponseCode() != 200) {
                if (connection.getResponseCode() != 404) {
                    log.error("Error trying to validate Run CLI Actions. HTTP error code: {}, url: {}", connection.getResponseCode(), url);
                }
                else {
                    log.debug("Failed to validate Run CLI Actions license. HTTP error code: {}, url: {}", connection.getResponseCode(), url);
                }
            }
            else {
                reader = new BufferedReader(new InputStreamReader((connection.getInputStream())));

                StringBuilder output = new StringBuilder();
                String tempStr;
                while ((tempStr = reader.readLine()) != null) {
                    output.append(tempStr);
                }

                //turn json response into object.
                JSONObject json = new JSONObject(output.toString());
                log.debug("json: {}", json);
                // getBoolean throws if the key is missing or not a boolean; that lands in the
                // generic catch and status stays false.
                status = json.getBoolean("status");
            }
        }
        catch (MalformedURLException e) {
            log.error("Error trying to validate Run CLI Actions license. We are not able to validate the license. Check your base url configuration: {}", baseUrl);
        }
        catch (IOException e) {
            log.error("Error trying to validate Run CLI Actions license. We are not able to validate the license. Exception was: {}", e.toString());
        }
        catch(Exception e){
            log.debug("Unexpected exception: {}", e.toString());
        }
        finally {
            // Runs on every path so the stream and connection are released; a failure while
            // closing is ignored.
            if (reader != null) {
                try {
                    reader.close();
                }
                catch(Exception e){}
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return status;
    }

	/**
	 * Builds the REST response with the LicenseResponse serialized as JSON
	 * 
	 * @param licenseResponse {@link LicenseResponse}
	 * @return Response
	 */
	
	public static Response buildResponse(LicenseResponse licenseResponse) {
		// Always HTTP 200; callers learn the outcome from the status field in the JSON body.
		return Response.status(Response.Status.OK).entity(toJson(licenseResponse)).build();
	}
	
	/**
	 * Uses Google's Gson to convert an object to a JSON string
	 * 
	 * @param object An object
	 * @return String
	 */
	
	public static String toJson(Object object) {
		// Gson serializes the object's fields by reflection; a fresh Gson is built on each call.
		return new Gson().toJson(object);
	}
}
