/* Part of the stand-in Confluence host: the access mode, never read-only here. */
package standin;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;

import java.util.concurrent.Callable;

public class HostAccessModeService implements AccessModeService {
    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return false;
    }

    @Override
    public <T> T withReadOnlyAccessExemption(Callable<T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
