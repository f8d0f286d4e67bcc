/*
 * Space-scoped Confluence action whose global-viewer command only returns SUCCESS, leaving output
 * to the view mapped to that result.
 */
package com.galdalin.confluence.snapshots.features.lcd.infrastructure.actions;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

public class ViewerAction extends AbstractSpaceAction {

    public String doGetGlobalViewer() {
        return SUCCESS;
    }
}
