/*
 * Contract for asking whether the app is enabled in a given space.
 */
package com.galdalin.confluence.snapshots.shared.service.contract;

import com.atlassian.confluence.spaces.Space;

public interface AppStatusService {
    boolean isEnabled(Space space);
}
