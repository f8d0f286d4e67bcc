/* Part of the stand-in Confluence host: the access mode, never read-only here. */
package standin;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;

public class HostAccessModeService implements AccessModeService {
    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return false;
    }
}
