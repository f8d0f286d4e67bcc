/*
 * Exports a Confluence page to PDF by calling Confluence's own PDF export action over HTTP and
 * streaming the reply into a file named after the snapshot document. generate fixes the order of
 * steps: the subclass safeGuard runs first, then a VIEW permission check for the user the subclass
 * chooses, then the request the subclass builds with its own credentials. Subclasses supply only
 * these hooks plus canGenerate. The HTTP client, permission manager and URL helpers are shared
 * here.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.pdf;

import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.model.ExportContext;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.pdf.contracts.PdfGenerator;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.PermissionException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;

import java.net.HttpURLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRestPdfGenerator implements PdfGenerator {
  private static final Logger log = LoggerFactory.getLogger(AbstractRestPdfGenerator.class);
  /**
   * MessageFormat template where {0} is the base URL and {1} the page id. The id is passed as a
   * string, so an id like 1234567 is inserted without grouping separators.
   */
  protected static final String URL_TEMPLATE = "{0}/spaces/flyingpdf/pdfpageexport.action?pageId={1}";
  private final HttpClient client;
  private final PermissionManager permissionManager;
  private final ConfluenceUtils utils;
  private static final String NO_AUTHORIZATION_ERROR_TEMPLATE =
      "Error exporting page to PDF. The username {0} does not have permission to view the page id {1,number,#}.";

  /**
   * Builds a client that follows every redirect, so the file receives the body of the last
   * response in the redirect chain.
   */
  protected AbstractRestPdfGenerator(ConfluenceUtils utils, PermissionManager permissionManager){
    this.utils = utils;
    this.permissionManager = permissionManager;
    this.client = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.ALWAYS)
        .build();
  }

  /**
   * Same as the other constructor, but uses a caller-supplied client instead of building one.
   */
  protected AbstractRestPdfGenerator(ConfluenceUtils utils, HttpClient httpClient, PermissionManager permissionManager){
    this.utils = utils;
    this.permissionManager = permissionManager;
    this.client = httpClient;
  }

  /**
   * SneakyThrows lets the checked IOException and InterruptedException from client.send propagate
   * without being declared.
   */
  @SneakyThrows
  @Override
  public void generate(ExportContext exportContext) {
    // Runs before the permission check, so missing credentials fail with the subclass's own
    // exception before any user lookup happens.
    safeGuard();
    final AbstractPage page = exportContext.getPage();
    checkAuthorization(getRequestUser(exportContext), page);
    final String documentId = exportContext.getDocument().getDocumentId();
    final String pdfFilename =
        exportContext.getRootPath().resolve(documentId + PDF_FILE_SUFFIX).toString();
    // Prefers a localhost URL when the helper offers one. orElse still evaluates getBaseUrl on
    // every call, even when the localhost URL is present.
    final String baseUrl = utils.getLocalhostBaseUrl().orElse(utils.getBaseUrl());
    final HttpRequest request = getRequest(baseUrl, page.getIdAsString());
    // The body is written to the PDF file before the status is known. On a non-200 the file holds
    // the error body, and response.body() is that file's path.
    HttpResponse<Path> response =
        client.send(request, HttpResponse.BodyHandlers.ofFile(Paths.get(pdfFilename)));
    if (response.statusCode() != HttpURLConnection.HTTP_OK) {
      String errorMessage = MessageFormat.format("Error exporting page: {0} to PDF. Status code: {1}", page.getIdAsString(), response.statusCode());
      log.error(errorMessage);
      throw new SnapshotsException(errorMessage + ". Response: " + response.body());
    }
  }

  protected abstract ConfluenceUser getRequestUser(ExportContext exportContext);

  protected void checkAuthorization(
      ConfluenceUser user, ConfluenceEntityObject entityObject) {
    if (!permissionManager.hasPermission(user, Permission.VIEW, entityObject)) {
      // The {1,number,#} pattern prints the long id without grouping, so an id of 1234567 appears
      // as 1234567 rather than 1,234,567.
      String errorMessage =
          MessageFormat.format(
              NO_AUTHORIZATION_ERROR_TEMPLATE, user.getName(), entityObject.getId());
      log.error(errorMessage);
      throw new PermissionException(errorMessage);
    }
  }

  /**
   * Must return a GET request for the given base URL and page id, carrying whatever authentication
   * the subclass uses.
   */
  protected abstract HttpRequest getRequest(String baseUrl, String contentId);

  /**
   * Expected to throw when the subclass cannot authenticate; generate calls it before anything
   * else.
   */
  protected abstract void safeGuard();
}
