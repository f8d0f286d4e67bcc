/*
 * Calls an optional licensing service through reflection, so this code needs none of that
 * service's classes at compile time. Each public call first resolves the interface class by name.
 * getMethodValue then looks up the service instance through OsgiUtils and invokes a named
 * no-argument method on it. isPublishingAvailable turns any failure into false, while the other
 * calls pass reflection errors on to the caller.
 */
package com.galdalin.confluence.snapshots.shared.infrastructure.licensing;

import com.galdalin.confluence.snapshots.shared.infrastructure.util.OsgiUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.NoSuchElementException;

public class PublishingLicenseWrapper {

	private static final String PUBLISHING_INTERFACE_FOR_LICENSING_CLASS = "com.galdalin.confluence.licensing.LicenseManager";
	private static final String PUBLISHING_IS_LICENSED_METHOD = "isLicensed";
	private static final String PUBLISHING_GET_LICENSE_MESSAGE_HTML_METHOD = "getLicenseMessageHtml";

	private PublishingLicenseWrapper() {
	}

	public static boolean isLicensed() throws ClassNotFoundException, NoSuchElementException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
		// Throws ClassNotFoundException right away when the interface class is not visible to this
		// class loader.
		Class.forName(PUBLISHING_INTERFACE_FOR_LICENSING_CLASS);
		// If no service instance is found, getMethodValue returns null, and unboxing that null
		// throws NullPointerException, which SnapshotsLicenseManager.isLicensed catches.
		return (boolean) getMethodValue(PUBLISHING_IS_LICENSED_METHOD);
	}

	public static String getLicenseMessageHtml() throws ClassNotFoundException, NoSuchElementException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
		Class.forName(PUBLISHING_INTERFACE_FOR_LICENSING_CLASS);
		return (String) getMethodValue(PUBLISHING_GET_LICENSE_MESSAGE_HTML_METHOD);
	}


	public static boolean isPublishingAvailable() {
		try {
			return OsgiUtils.getService(Class.forName(PUBLISHING_INTERFACE_FOR_LICENSING_CLASS)) != null;
		} catch (Exception ex) {
			return false;
		}
	}

	// Invokes a no-arg method on the Publishing license service through reflection; null when the service is absent
	public static Object getMethodValue(String method) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		Class<?> licenseManagerClass = Class.forName(PUBLISHING_INTERFACE_FOR_LICENSING_CLASS);
		Object service = OsgiUtils.getService(licenseManagerClass);
		if(service != null) {
			// getMethod finds only public methods, inherited ones included, and an exception
			// thrown inside the target method arrives wrapped in InvocationTargetException.
			Method isLicensedMethod = licenseManagerClass.getMethod(method);
			return isLicensedMethod.invoke(service);
		}
		return null;
	}
}
