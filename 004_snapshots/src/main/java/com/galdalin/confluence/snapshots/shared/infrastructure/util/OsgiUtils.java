package com.galdalin.confluence.snapshots.shared.infrastructure.util;

import java.util.NoSuchElementException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class OsgiUtils {
    private OsgiUtils() {
    }

    /**
     * Get the BundleContext
     *
     * @return the bundle context.
     */
    private static BundleContext getBundleContext() {
        // Assumes this class was loaded from an OSGi bundle. Otherwise getBundle returns null and
        // this line throws.
        Bundle bundle = FrameworkUtil.getBundle(OsgiUtils.class);
        return bundle.getBundleContext();
    }

    /**
     * Retrieve a service from the BundleContext
     *
     * @param clazz the class of the service
     * @param <T> the type of the service
     * @return the service
     */
    public static <T> T getService(Class<T> clazz) throws NoSuchElementException {
        BundleContext bundleContext = getBundleContext();
        // When several services match, OSGi returns the highest-ranked one.
        ServiceReference<T> suitableServiceReference = bundleContext.getServiceReference(clazz);
        if (suitableServiceReference == null) {
            throw new NoSuchElementException("No suitable service reference has been found in the bundle for class: " + clazz.getName());
        }
        // The service can still be null if it was unregistered after the reference was taken.
        return bundleContext.getService(suitableServiceReference);
    }
}
