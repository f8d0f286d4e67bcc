/*
 * Exports a page to PDF over HTTP, authenticating with a personal access token kept in the global
 * settings. The VIEW permission check applies to the token's username from the same settings, so
 * the context's user plays no part. canGenerate and safeGuard both require the token and the
 * username to be non-blank, and the request sends the token as a bearer header. Spring order 2
 * places this generator after the session generator.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.pdf;

import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.model.ExportContext;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ResourceNotFoundException;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;
import com.galdalin.confluence.snapshots.shared.service.contract.GlobalSettingsService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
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

@Order(2)
@Component
public class PatPdfGenerator extends AbstractRestPdfGenerator {
  private static final Logger log = LoggerFactory.getLogger(PatPdfGenerator.class);
  private static final String NO_CONFIG_ERROR =
      "No Personal Access Token (PAT) or its username has been found. Please check Snapshots Configuration";
  private final GlobalSettingsService globalSettingsService;
  private final UserAccessor userAccessor;

  /**
   * The constructor Spring uses; the superclass supplies the default redirect-following client.
   */
  @Autowired
  public PatPdfGenerator(GlobalSettingsService globalSettingsService,
                         ConfluenceUtils utils, @ComponentImport PermissionManager permissionManager,
                         @ComponentImport UserAccessor userAccessor) {
    super(utils, permissionManager);
    this.globalSettingsService = globalSettingsService;
    this.userAccessor = userAccessor;
  }

  /**
   * Identical to the public constructor except that it takes an explicit HTTP client.
   */
  protected PatPdfGenerator(
      GlobalSettingsService globalSettingsService,
      ConfluenceUtils utils,
      HttpClient httpClient,
      @ComponentImport PermissionManager permissionManager,
      @ComponentImport UserAccessor userAccessor) {
    super(utils, httpClient, permissionManager);
    this.globalSettingsService = globalSettingsService;
    this.userAccessor = userAccessor;
  }

  @Override
  protected ConfluenceUser getRequestUser(ExportContext exportContext) {
    // The configured username is looked up on every export. A name with no matching Confluence
    // user stops the export with a logged ResourceNotFoundException.
    String patUsername = globalSettingsService.get().getPatUsername();
    ConfluenceUser patUser = userAccessor.getUserByName(patUsername);
    if (patUser == null){
      String errorMsg = MessageFormat.format("The username {0} defined in PAT configuration has not been found in Confluence", patUsername);
      log.error(errorMsg);
      throw new ResourceNotFoundException(errorMsg);
    }
    return patUser;
  }

  @SneakyThrows
  @Override
  protected HttpRequest getRequest(String baseUrl, String contentId) {
    log.debug("Exporting pdf through personal access token mechanism");
    // The token is read from settings each time a request is built, so a changed token takes
    // effect on the next export. The no-check token header tells Confluence to skip its XSRF check
    // for this request.
    return HttpRequest.newBuilder()
        .uri(new URI(MessageFormat.format(URL_TEMPLATE, baseUrl, contentId)))
        .GET()
        .header("Authorization", "Bearer " + globalSettingsService.get().getPat())
        .header("X-Atlassian-Token", "no-check")
        .build();
  }

  @Override
  protected void safeGuard() {
    // Turns a false canGenerate into an exception carrying the same configuration message.
    if (!canGenerate()) {
      throw new ResourceNotFoundException(NO_CONFIG_ERROR);
    }
  }

  @Override
  public boolean canGenerate() {
    // Blank means null, empty or whitespace only. If either value is blank, the method logs the
    // error and returns false, and safeGuard then raises it as an exception.
    if (StringUtils.isBlank(globalSettingsService.get().getPat())
        || StringUtils.isBlank(globalSettingsService.get().getPatUsername())) {
      log.error(NO_CONFIG_ERROR);
      return false;
    }
    return true;
  }
}
