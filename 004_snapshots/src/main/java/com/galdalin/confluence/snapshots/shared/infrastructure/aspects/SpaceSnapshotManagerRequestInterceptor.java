/*
 * Runs before every method annotated with IsSpaceSnapshotManager and looks among its arguments for
 * a space-bound request. That request is checked against three rules: the current user administers
 * the space, the user belongs to the configured collection manager group, and the space is enabled
 * for snapshots. Every failing rule adds to one message that is raised as 403 Forbidden, and a
 * call with no space-bound argument is rejected with 400. Settings are read from the settings
 * service on each call.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.aspects;

import com.galdalin.confluence.snapshots.features.lcd.infrastructure.rest.model.SpaceBoundedRequest;
import com.galdalin.confluence.snapshots.shared.domain.model.settings.GlobalSettings;
import com.galdalin.confluence.snapshots.shared.infrastructure.util.contract.UserUtils;
import com.galdalin.confluence.snapshots.shared.service.contract.GlobalSettingsService;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
public class SpaceSnapshotManagerRequestInterceptor {

  private static final Logger log =
      LoggerFactory.getLogger(SpaceSnapshotManagerRequestInterceptor.class);
  @Autowired private GlobalSettingsService globalSettingsService;
  @Autowired private UserUtils userUtils;

  @Before(
      "@annotation(com.galdalin.confluence.snapshots.shared.infrastructure.anotations.IsSpaceSnapshotManager)")
  public void isSnapshotsManager(JoinPoint jp) {
    // Only the first SpaceBoundedRequest argument is checked; any later ones are ignored.
    Arrays.stream(jp.getArgs())
        .filter(SpaceBoundedRequest.class::isInstance)
        .map(SpaceBoundedRequest.class::cast)
        .findFirst()
        .ifPresentOrElse(
            spaceBoundedRequest -> {
              final String errors = validateIsSnapshotsManager(spaceBoundedRequest);
              // Throwing here stops the annotated method from running, because this advice runs
              // before it; an empty message means all three checks passed.
              if (errors != null && !errors.isBlank()) {
                log.debug(errors);
                throw new WebApplicationException(
                    Response.status(Response.Status.FORBIDDEN).entity(errors).build());
              }
            },
            () -> {
              throw new WebApplicationException(
                  Response.status(Response.Status.BAD_REQUEST)
                      .entity("Request is not space bounded")
                      .build());
            });
  }

  /**
   * Runs all three checks without stopping early and joins their messages with "; ", returning an
   * empty string when none fail.
   */
  private String validateIsSnapshotsManager(final SpaceBoundedRequest spaceBoundedRequest) {
    final StringBuilder errorsBuilder = new StringBuilder();

    if (!userUtils.isCurrentUserSpaceAdmin(spaceBoundedRequest.getSpaceKey())) {
      errorsBuilder.append(
          String.format(
              "User %s does not have the required privileges to admin the space %s; ",
              userUtils.getCurrentUserName(), spaceBoundedRequest.getSpaceKey()));
    }

    final GlobalSettings snapshotConfiguration = globalSettingsService.get();
    final String collectionManager = snapshotConfiguration.getCollectionManager();
    // Group names are matched without regard to case, and an unset collection manager denies every
    // user.
    if (collectionManager == null
        || userUtils.getCurrentUserGroups().stream()
            .noneMatch(collectionManager::equalsIgnoreCase)) {
      errorsBuilder.append(
          String.format(
              "User %s does not have the required privileges to manage Snapshots on the space %s; ",
              userUtils.getCurrentUserName(), spaceBoundedRequest.getSpaceKey()));
    }

    final List<String> snapshotSpaces = snapshotConfiguration.getSnapshotSpaces();
    // A "*" entry enables every space, while other entries must equal the key exactly; with the
    // list [A, B], a request for space C adds this message even when the other two checks pass.
    if (snapshotSpaces == null
        || (!snapshotSpaces.contains("*")
            && !snapshotSpaces.contains(spaceBoundedRequest.getSpaceKey()))) {
      errorsBuilder.append(
          String.format(
              "Space %s can not be configured to use Snapshots; ",
              spaceBoundedRequest.getSpaceKey()));
    }

    return errorsBuilder.toString();
  }
}
