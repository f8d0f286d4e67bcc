/* Part of the stand-in Confluence host: the app licence stand-in. It always answers that no licence is installed. */
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class NoLicensePluginLicenseManager implements PluginLicenseManager {
    private final String pluginKey;

    public NoLicensePluginLicenseManager(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }
}
