/* Part of the stand-in Confluence host: an app's OSGi bundle as FrameworkUtil.getBundle finds it (through its class loader), with only the service look-up the apps call. */
package standin;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Answers Bundle.getBundleContext(), BundleContext.getServiceReference(Class) (null when the host's registry of exported
 * services holds nothing under that interface name) and BundleContext.getService(reference); anything else is refused.
 */
final class PartBundle implements InvocationHandler {
    /** The service a reference stands for (null for the bundle and its context). */
    private final Object service;

    private PartBundle(Object service) {
        this.service = service;
    }

    static Bundle bundle() {
        return proxy(Bundle.class, null);
    }

    private static <T> T proxy(Class<T> type, Object service) {
        return type.cast(Proxy.newProxyInstance(PartBundle.class.getClassLoader(), new Class<?>[]{type}, new PartBundle(service)));
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "getBundleContext":
                return proxy(BundleContext.class, null);
            case "getServiceReference":
                Object found = Host.current().getExported().get(((Class<?>) args[0]).getName());
                return found == null ? null : proxy(ServiceReference.class, found);
            case "getService":
                return ((PartBundle) Proxy.getInvocationHandler(args[0])).service;
            case "equals":
                return self == args[0];
            case "hashCode":
                return System.identityHashCode(self);
            case "toString":
                return "stand-in " + self.getClass().getInterfaces()[0].getSimpleName();
            default:
                throw new UnsupportedOperationException(method.getName() + " is not offered by the stand-in host");
        }
    }
}
