/* Part of the stand-in Confluence host: settings by context and key, kept in memory. */
package standin;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostBandanaManager implements BandanaManager {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public void setValue(BandanaContext context, String key, Object value) {
        if (value == null) {
            values.remove(path(context) + key);
        } else {
            values.put(path(context) + key, value);
        }
    }

    /** The value in the context, else in its nearest ancestor that has one. */
    @Override
    public Object getValue(BandanaContext context, String key) {
        for (BandanaContext c = context; c != null; c = c.hasParentContext() ? c.getParentContext() : null) {
            Object value = values.get(path(c) + key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** The context's keys from the root down, e.g. "_GLOBAL/_GALDALIN/". */
    private static String path(BandanaContext context) {
        String own = (context instanceof KeyedBandanaContext ? ((KeyedBandanaContext) context).getContextKey() : context.getClass().getName()) + "/";
        return context.hasParentContext() && context.getParentContext() != null ? path(context.getParentContext()) + own : own;
    }
}
