/*
 * Produces an HTML export of a single page by posting the space-export form to the instance's own
 * export action, authenticated with the configured Personal Access Token, and then reading the
 * resulting long-running task to find the exported files on disk. handle validates the token
 * settings and the document, picks the acting user and checks view permission, sends the request
 * built by getRequest, then getRootPath polls the task and resolves the export folder, and
 * renamePageFilename renames the page's HTML file after the document id. Results are handed on
 * through the shared ExportContext as rootPath and documentPath. The step is offered only when
 * canHandle reports Confluence 9 or higher.
 */
package com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.steps;

import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.contracts.DocumentExportStep;
import com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.model.ExportContext;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.PermissionException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.SnapshotsException;
import com.galdalin.confluence.snapshots.shared.domain.model.exception.ValidationException;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.BasePathUtil;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.ConfluenceUtils;
import com.galdalin.confluence.snapshots.shared.service.contract.GlobalSettingsService;
import com.atlassian.confluence.api.model.longtasks.LongTaskId;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1)
public class PatHtmlExportStep implements DocumentExportStep<Void, ExportContext> {
	private static final Logger log = LoggerFactory.getLogger(PatHtmlExportStep.class);
	/**
	 * {0} is the base URL and {1} the space key, so base B and key DOC give
	 * B/spaces/doexportspace.action?key=DOC.
	 */
	protected static final String URL_TEMPLATE = "{0}/spaces/doexportspace.action?key={1}";
	private static final String HTML_FILE_SUFFIX = ".html";
	private static final String NO_CONFIG_ERROR = "Personal Access Token (PAT) not found or configured user is not valid. Please check Snapshots Configuration";

	private final ConfluenceUtils confluenceUtils;
	private final GlobalSettingsService globalSettingsService;
	private final LongRunningTaskManager longRunningTaskManager;
	private final PermissionManager permissionManager;
	private final UserAccessor userAccessor;
	private final HttpClient client;

	@Autowired
	public PatHtmlExportStep(ConfluenceUtils confluenceUtils,
							 GlobalSettingsService globalSettingsService,
							 @ComponentImport LongRunningTaskManager longRunningTaskManager,
							 @ComponentImport PermissionManager permissionManager,
							 UserAccessor userAccessor) {
		this.confluenceUtils = confluenceUtils;
		this.globalSettingsService = globalSettingsService;
		this.longRunningTaskManager = longRunningTaskManager;
		this.permissionManager = permissionManager;
		this.userAccessor = userAccessor;
		// Redirects are followed, so a redirected request ends in a response whose
		// previousResponse is present, which handle treats as a failure.
		this.client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
	}

	/**
	 * Lets the caller supply the HttpClient instead of building one that always follows redirects.
	 */
	protected PatHtmlExportStep(ConfluenceUtils confluenceUtils,
								GlobalSettingsService globalSettingsService,
								@ComponentImport LongRunningTaskManager longRunningTaskManager,
								@ComponentImport PermissionManager permissionManager,
								UserAccessor userAccessor,
								HttpClient httpClient) {
		this.globalSettingsService = globalSettingsService;
		this.longRunningTaskManager = longRunningTaskManager;
		this.permissionManager = permissionManager;
		this.confluenceUtils = confluenceUtils;
		this.userAccessor = userAccessor;
		this.client = httpClient;
	}

	@Override
	@SneakyThrows
	public Void handle(ExportContext context) {
		// The settings user is also the owner under which the export task is looked up in
		// getRootPath.
		ConfluenceUser settingsUser = userAccessor.getUserByName(globalSettingsService.get().getPatUsername());

		if (StringUtils.isBlank(globalSettingsService.get().getPat())
			|| settingsUser == null) {
			throw new SnapshotsException(NO_CONFIG_ERROR);
		}

		// The document is required because renamePageFilename names the output file after its
		// document id.
		if(context.getDocument() == null) {
			throw new ValidationException("Document cannot be null");
		}

		// Without a page no request is made, null is returned and the context is left unchanged.
		if (context.getPage() != null) {
			// Permission is checked before any request is sent, so an unauthorized user causes no
			// export on the server.
			ConfluenceUser userForOperation = this.getUserForThread(context, context.getPage());
			this.checkAuthorization(userForOperation, context.getPage());
			// The acting user is bound to the thread only for this block; the handle is closed
			// when the block ends, including when an exception is thrown.
			try (AutoCloseable ignored = AuthenticatedUserThreadLocal.asUser(userForOperation)) {

				HttpResponse<String> response = client.send(
					this.getRequest(context),
					HttpResponse.BodyHandlers.ofString());

				// A redirect means the token was rejected and the login page was served
				if (response.statusCode() != HttpURLConnection.HTTP_OK || response.previousResponse().isPresent()) {
					String errorMessage = MessageFormat.format("Error creating the snapshot for page {0}. Check if the Personal Access Token is correctly configured on Snapshots Settings", context.getPage().getIdAsString());
					log.error(errorMessage);
					throw new SnapshotsException(errorMessage);
				}

				// The root path must be set first because renamePageFilename lists the files under
				// it.
				context.setRootPath(getRootPath(context, response.body(), settingsUser));
				renamePageFilename(context);
			}
		}

		return null;
	}

	@Override
	public boolean canHandle() {
		return confluenceUtils.isConfluence9OrHigher();
	}

	@SneakyThrows
	protected HttpRequest getRequest(ExportContext context) {
		log.debug("Exporting html through personal access token mechanism");

		// The local base URL is preferred when present, otherwise the configured base URL is used.
		String baseUrl = confluenceUtils.getLocalhostBaseUrl().orElse(confluenceUtils.getBaseUrl());

		Map<Object, Object> data = new HashMap<>();
		data.put("exportType", "TYPE_HTML");
		data.put("contentOption", "visible");
		data.put("confirm", "Export");
		// contentToBeExported carries only this page's id, so the space export is limited to that
		// page.
		data.put("contentToBeExported", context.getPage().getId());

		// The bearer header carries the PAT, and X-Atlassian-Token no-check lets this non-browser
		// form POST pass Confluence's XSRF check.
		return HttpRequest.newBuilder()
			.uri(new URI(
				MessageFormat.format(URL_TEMPLATE, baseUrl,
					context.getPage().getLatestVersion().getSpaceKey())))
			.POST(buildFormDataFromMap(data))
			.header("Authorization", "Bearer " + globalSettingsService.get().getPat())
			.header("X-Atlassian-Token", "no-check")
			.header("Accept", "*/*")
			.header("Content-Type", "application/x-www-form-urlencoded")
			.build();
	}

	@SneakyThrows
	private Path getRootPath (ExportContext context, String htmlBody, ConfluenceUser user) {
		// The export action's response page exposes the task id in a meta element named
		// ajs-taskId, and the first such element's content is used.
		Document document = Jsoup.parse(htmlBody, StandardCharsets.UTF_8.name());
		String taskId = document
			.getElementsByAttributeValue("name","ajs-taskId")
			.get(0)
			.attr("content");

		// The task is looked up for the settings user, the owner of the token that started it.
		LongRunningTask longRunningTask = longRunningTaskManager.getLongRunningTask(
			user,
			LongRunningTaskId.from(LongTaskId.deserialise(taskId))
		);

		// Poll the export task for a few seconds until it reports completion
		Thread.sleep(1000);
		// One initial second plus up to five more one-second waits gives about six seconds in all,
		// with the status rechecked before each extra wait.
		int waitingTimes = 5;
		while (!longRunningTask.getCurrentStatus().contains("Export complete.") && waitingTimes > 0) {
			waitingTimes--;
			Thread.sleep(1000);
		}

		if (!longRunningTask.getCurrentStatus().contains("Export complete.")) {
			String errorMessage = MessageFormat.format("Error exporting page: {0} to HTML. The page took to long to be downloaded.", context.getPage().getIdAsString());
            log.error(errorMessage);
			throw new SnapshotsException(errorMessage);
		}

		// The completed status text is itself HTML, and the href of the first element with class
		// space-export-download-path gives the export location.
		Document statusDocument = Jsoup.parse(longRunningTask.getCurrentStatus(), StandardCharsets.UTF_8.name());
		String downloadPath = statusDocument.getElementsByAttributeValue("class","space-export-download-path").get(0).attr("href");

		if (downloadPath.isEmpty()) {
			String errorMessage = MessageFormat.format("Error exporting page: {0} to HTML. The page could not be correctly retrieved.", context.getPage().getIdAsString());
			log.error(errorMessage);
			throw new SnapshotsException(errorMessage);
		}

		// Only the name of the download's parent folder is kept: a download path x/y/export.zip
		// with space key DOC resolves to basePath/y/DOC.
		return Paths.get(BasePathUtil.getBasePath())
				.resolve(Paths.get(downloadPath).getParent().getFileName())
				.resolve(context
					.getPage()
					.getLatestVersion()
					.getSpaceKey());
	}

	private void renamePageFilename(ExportContext context) throws FileNotFoundException {
		// Picks the first listed file whose name contains the page title with spaces turned into
		// hyphens, so title Release Notes matches any name containing Release-Notes; listing order
		// is not defined, and no match throws FileNotFoundException.
		File htmlPage = Stream.of(context.getRootPath().toFile().listFiles())
			.filter(file -> file.getName().contains(context.getPage().getTitle().replaceAll(" ","-")))
			.findFirst()
			.orElseThrow(FileNotFoundException::new);

		// Document id 42 gives 42.html, placed in the same export folder.
		String htmlDocumentFilename = context.getDocument().getDocumentId() + HTML_FILE_SUFFIX;
		File htmlDocumentFile = context.getRootPath().resolve(htmlDocumentFilename).toFile();

		htmlPage.renameTo(htmlDocumentFile);
		context.setDocumentPath(htmlDocumentFile.toPath());
	}

	private ConfluenceUser getUserForThread(ExportContext exportContext, ContentEntityObject confluenceEntity) {
		// Falls back to the page's last modifier when the context carries no user.
		return Optional.ofNullable(exportContext.getUser()).orElse(confluenceEntity.getLastModifier());
	}

	private void checkAuthorization(ConfluenceUser user, ConfluenceEntityObject entityObject) {
		if (!this.permissionManager.hasPermission(user, Permission.VIEW, entityObject)) {
			// The {1,number,#} pattern prints the id without grouping separators, so 123456
			// appears as 123456 rather than 123,456.
			String errorMessage = MessageFormat.format("Error exporting page to HTML. The username {0} does not have permission to view the page id {1,number,#}.", user.getName(), entityObject.getId());
			log.error(errorMessage);
			throw new PermissionException(errorMessage);
		}
	}

	/**
	 * Each key and value is URL-encoded as UTF-8 and the pairs are joined with &, so confirm and
	 * Export become confirm=Export; the pair order follows HashMap iteration and is not fixed.
	 */
	private static HttpRequest.BodyPublisher buildFormDataFromMap(Map<Object, Object> data) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<Object, Object> entry : data.entrySet()) {
			if (builder.length() > 0) {
				builder.append("&");
			}
			builder.append(URLEncoder.encode(entry.getKey().toString(), StandardCharsets.UTF_8));
			builder.append("=");
			builder.append(URLEncoder.encode(entry.getValue().toString(), StandardCharsets.UTF_8));
		}
		System.out.println(builder.toString());

		return HttpRequest.BodyPublishers.ofString(builder.toString());
	}
}
