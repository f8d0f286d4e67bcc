/*
 * Reaches an optional workflow plugin's parameter lookup through reflection, so this code needs
 * none of that plugin's classes at compile time. It finds the plugin's service through OSGi by the
 * manager interface, then invokes the resolver class's getParameterValue(AbstractPage, String) on
 * it. When the classes or method are missing, the reflection exceptions are declared and left for
 * the caller to handle.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.cdm;

import com.galdalin.confluence.snapshots.shared.infrastructure.util.OsgiUtils;
import com.atlassian.confluence.pages.AbstractPage;

import java.lang.reflect.InvocationTargetException;

public class CdmParameterManagerWrapper {

    private static final String CDM_API_FOR_GET_PARAMETER_CLASS = "com.brineren.confluence.workflow.ParameterResolver";
    private static final String CDM_INTERFACE_FOR_VALUE_REFERENCE_CLASS = "com.brineren.workflow.WorkflowParameterManager";
    private static final String CDM_GET_PARAMETER_METHOD = "getParameterValue";

    private CdmParameterManagerWrapper() {}

    public static String getParameterValue(AbstractPage page, String key) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<?> cdmValueReferenceClass = Class.forName(CDM_INTERFACE_FOR_VALUE_REFERENCE_CLASS);
        Class<?> cdmApiForGetParameterClass = Class.forName(CDM_API_FOR_GET_PARAMETER_CLASS);
        Object service = OsgiUtils.getService(cdmValueReferenceClass);
        // The classes can load while no service is registered, and in that case the result is null
        // rather than an exception.
        if (service != null) {
            return (String) cdmApiForGetParameterClass.getMethod(CDM_GET_PARAMETER_METHOD, AbstractPage.class, String.class).invoke(service, page, key);
        }
        return null;
    }
}
