/* Part of the stand-in Confluence host: the class loader of one loaded app. */
package standin;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleReference;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Loads the app's own classes and resources first (two apps hold classes of the same names), then
 * those of the shared apps (001's licence manager), then the host API and served libraries. As a BundleReference it
 * gives FrameworkUtil.getBundle the app's bundle, whose context looks services up in the host's registry.
 */
public class PartClassLoader extends URLClassLoader implements BundleReference {
    private final List<ClassLoader> shared;

    public PartClassLoader(URL location, ClassLoader hostLoader, List<ClassLoader> shared) {
        super(new URL[]{location}, hostLoader);
        this.shared = shared;
    }

    @Override
    public Bundle getBundle() {
        return PartBundle.bundle();
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null && !name.startsWith("java.")) {
                try {
                    loaded = findClass(name);
                } catch (ClassNotFoundException ignored) {
                    // not the app's own class
                }
            }
            for (int i = 0; loaded == null && i < shared.size(); i++) {
                try {
                    loaded = shared.get(i).loadClass(name);
                } catch (ClassNotFoundException ignored) {
                    // not that app's class either
                }
            }
            if (loaded == null) {
                loaded = getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Enumeration<URL> own = findResources(name);
        return own.hasMoreElements() ? own : getParent() == null ? Collections.emptyEnumeration() : getParent().getResources(name);
    }
}
