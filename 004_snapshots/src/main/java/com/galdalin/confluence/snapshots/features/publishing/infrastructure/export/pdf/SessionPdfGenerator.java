/*
 * Exports a page to PDF over HTTP by replaying a JSESSIONID cookie taken from the current request
 * configuration, so the call to Confluence runs under that session. The permission check uses the
 * context's user. The generator can run only while a non-blank session token can be read. Spring
 * order 1 places it after the in-process generator and before the PAT one.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.pdf;

import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.model.ExportContext;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.model.RequestConfiguration;
import com.galdalin.confluence.snapshots.features.publishing.service.contract.ConfigurationService;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceNotFoundException;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.text.MessageFormat;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(1)
@Component
public class SessionPdfGenerator extends AbstractRestPdfGenerator {
  private static final Logger log = LoggerFactory.getLogger(SessionPdfGenerator.class);
  private final ConfigurationService<RequestConfiguration> requestConfigurationService;

  /**
   * The constructor Spring uses, with the superclass's default redirect-following client.
   */
  @Autowired
  public SessionPdfGenerator(
      ConfigurationService<RequestConfiguration> requestConfigurationService,
      ConfluenceUtils utils, @ComponentImport PermissionManager permissionManager) {
    super(utils, permissionManager);
    this.requestConfigurationService = requestConfigurationService;
  }

  /**
   * Same as the public constructor, but with a caller-supplied HTTP client.
   */
  protected SessionPdfGenerator(
      ConfigurationService<RequestConfiguration> requestConfigurationService,
      ConfluenceUtils utils,
      HttpClient httpClient,
      @ComponentImport PermissionManager permissionManager
  ) {
    super(utils, httpClient, permissionManager);
    this.requestConfigurationService = requestConfigurationService;
  }

  @Override
  protected ConfluenceUser getRequestUser(ExportContext exportContext) {
    // Returned unchanged; the superclass checks VIEW permission for this user and names it in the
    // error message.
    return exportContext.getUser();
  }

  @SneakyThrows
  @Override
  protected HttpRequest getRequest(String baseUrl, String contentId) {
    log.debug("Exporting pdf through session id mechanism");
    // The token is read again here, separately from canGenerate, and sent as JSESSIONID=<token> in
    // the Cookie header.
    return HttpRequest.newBuilder()
        .uri(new URI(MessageFormat.format(URL_TEMPLATE, baseUrl, contentId)))
        .GET()
        .header("X-Atlassian-Token", "no-check")
        .header(
            "Cookie",
            String.format(
                "JSESSIONID=%s",
                requestConfigurationService.getConfiguration().getSessionToken()))
        .build();
  }

  @Override
  protected void safeGuard() {
    // Makes generate fail before any permission check when no session token is available.
    if (!canGenerate()) {
      throw new ResourceNotFoundException("No session id token has been found");
    }
  }

  @Override
  public boolean canGenerate() {
    // Any exception while reading the configuration counts as having no token: the method logs at
    // debug level and returns false instead of throwing.
    try {
      RequestConfiguration requestConfig = requestConfigurationService.getConfiguration();
      return requestConfig != null && StringUtils.isNotBlank(requestConfig.getSessionToken());
    } catch (Exception ex){
      log.debug("Error while getting requestConfigurationService. Probably this has been called from a non http thread");
      return false;
    }
  }
}
