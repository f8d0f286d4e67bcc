/* Part of the stand-in Confluence host: the host's i18n texts, from the i18n resources of every loaded app. */
package standin;

import com.atlassian.confluence.util.i18n.I18NBean;

import java.text.MessageFormat;
import java.util.Objects;

public class HostI18NBean implements I18NBean {
    private final Host host;

    public HostI18NBean(Host host) {
        this.host = host;
    }

    @Override
    public String getText(String key) {
        return getText(key, null);
    }

    /** The text of the key with its arguments filled in; the key itself when no app has such a key. */
    @Override
    public String getText(String key, Object[] args) {
        String pattern = host.getParts().stream().map(p -> p.getI18n().getProperty(key)).filter(Objects::nonNull).findFirst().orElse(null);
        if (pattern == null) {
            return key;
        }
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }
}
