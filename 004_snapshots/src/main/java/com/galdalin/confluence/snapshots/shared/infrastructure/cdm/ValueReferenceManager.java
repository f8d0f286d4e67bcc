/*
 * Turns a key of the form @name@ into the value the workflow plugin holds for that name on the
 * given page, and passes any other key through unchanged. Lookups go through the protected
 * getParameterValue hook to CdmParameterManagerWrapper. When the plugin's classes or method cannot
 * be reached, the reflection exceptions are caught, a warning is logged and the raw key is
 * returned, so callers never see those failures.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.cdm;

import com.atlassian.confluence.pages.AbstractPage;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ValueReferenceManager {

    private static final Logger log = LoggerFactory.getLogger(ValueReferenceManager.class);
    private final String VALUE_REFERENCE_MARK = "@";

    public String resolveIfRequired(AbstractPage page, String key) {
        try {
            // StringUtils.startsWith is null-safe, so a null key fails this test and comes back as
            // null.
            if (!StringUtils.startsWith(key, VALUE_REFERENCE_MARK)) {
                // no reference
                return key;
            }

            // One marker is stripped from each end, so "@author@" becomes "author", and "@author"
            // with no closing mark also becomes "author".
            String reference = StringUtils.removeStart(StringUtils.removeEnd(key, VALUE_REFERENCE_MARK), VALUE_REFERENCE_MARK);
            // This is null when no plugin service is registered, and that null is returned as is
            // rather than falling back to the key.
            String resolvedValue = getParameterValue(page, reference);

            log.debug("Resolved value reference from {} to {}", key, resolvedValue);

            return resolvedValue;
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            //CDM is not enabled or not the right version that has access to the plugin methods; nothing to resolve
            log.warn("CDM Parameter Manager implementation not found. Assuming CDM is not installed and no support for value references. " + e);
            return key;
        }
    }

    /**
     * Subclasses can override this to supply values without the static reflection call.
     */
    protected String getParameterValue(AbstractPage page, String valueToResolve) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        return CdmParameterManagerWrapper.getParameterValue(page, valueToResolve);
    }
}
