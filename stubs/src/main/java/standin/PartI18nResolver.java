/* Part of the stand-in Confluence host: resolves an app's i18n keys from its i18n resources. */
package standin;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.text.MessageFormat;

public class PartI18nResolver implements I18nResolver {
    private final Part part;

    public PartI18nResolver(Part part) {
        this.part = part;
    }

    /** The text of the key with its arguments filled in; the key itself when the app has no such key. */
    @Override
    public String getText(String key, Serializable... arguments) {
        String pattern = part == null ? null : part.getI18n().getProperty(key);
        if (pattern == null) {
            return key;
        }
        return arguments == null || arguments.length == 0 ? pattern : MessageFormat.format(pattern, (Object[]) arguments);
    }
}
