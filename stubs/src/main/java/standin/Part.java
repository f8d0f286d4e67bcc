/* Part of the stand-in Confluence host: one loaded app, with its descriptor, class loader and Spring context. */
package standin;

import com.atlassian.plugin.Plugin;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.RequestScope;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.UrlResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Part implements Plugin {
    private final Path location;
    private final PartClassLoader classLoader;
    private final Element descriptor;
    private final Properties i18n = new Properties();
    private GenericApplicationContext context;

    Part(Path location, ClassLoader hostLoader, List<ClassLoader> shared) throws Exception {
        this.location = location;
        this.classLoader = new PartClassLoader(location.toUri().toURL(), hostLoader, shared);
        try (InputStream in = classLoader.findResource("atlassian-plugin.xml").openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = factory.newDocumentBuilder().parse(in);
            this.descriptor = document.getDocumentElement();
        }
        for (Element resource : elements("resource")) {
            // Only the single properties file named by the resource is read, with no
            // locale-specific variants, unlike Confluence, which picks the bundle for the user's
            // locale.
            if ("i18n".equals(resource.getAttribute("type"))) {
                URL url = classLoader.findResource(resource.getAttribute("location").replace('.', '/') + ".properties");
                try (InputStream in = url.openStream()) {
                    i18n.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        }
    }

    @Override
    public String getKey() {
        return descriptor.getAttribute("key");
    }

    @Override
    public String getName() {
        return descriptor.getAttribute("name");
    }

    public PartClassLoader getClassLoader() {
        return classLoader;
    }

    public Properties getI18n() {
        return i18n;
    }

    public GenericApplicationContext getContext() {
        return context;
    }

    /** The top-level module elements of that name in the descriptor. */
    public List<Element> elements(String name) {
        return children(descriptor, name);
    }

    public static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getNodeName())) {
                found.add((Element) node);
            }
        }
        return found;
    }

    public static String childText(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    /** Makes the part's Spring context: host services as its parent, descriptor components, its Spring XML. */
    void start(GenericApplicationContext hostServices) throws Exception {
        context = new GenericApplicationContext();
        context.setParent(hostServices);
        context.setClassLoader(classLoader);
        context.setDisplayName(getKey());
        AnnotationConfigUtils.registerAnnotationConfigProcessors(context);
        context.getBeanFactory().registerScope("request", new RequestScope());
        // Only a component's class and key are read here; its public flag and interface elements
        // are ignored, unlike the Atlassian plugin system, which uses them to export the component
        // as a service.
        for (Element component : elements("component")) {
            GenericBeanDefinition definition = new GenericBeanDefinition();
            definition.setBeanClassName(component.getAttribute("class"));
            definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
            context.registerBeanDefinition(component.getAttribute("key"), definition);
        }
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(context);
        reader.setBeanClassLoader(classLoader);
        reader.setResourceLoader(context);
        for (URL xml : ownResources("META-INF/spring", ".xml")) {
            reader.loadBeanDefinitions(new UrlResource(xml));
        }
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            context.refresh();
        } finally {
            thread.setContextClassLoader(before);
        }
    }

    /**
     * Creates an object of the part's class through its public constructor with the most parameters (their values from
     * the part's context), then wires its fields and initialises it. Constructors marked for injection are not
     * consulted, so a class with two of them (an @Autowired one and an @Inject no-argument one) is still made.
     */
    public <T> T create(Class<T> type) {
        AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
        Constructor<?> constructor = Arrays.stream(type.getConstructors()).max(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new IllegalStateException("No public constructor in " + type));
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = factory.resolveDependency(new DependencyDescriptor(new MethodParameter(constructor, i), true), type.getName());
        }
        Object instance = BeanUtils.instantiateClass(constructor, arguments);
        factory.autowireBean(instance);
        return type.cast(factory.initializeBean(instance, type.getName()));
    }

    public Class<?> loadClass(String name) {
        try {
            return classLoader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The part's own files in a folder (not those of the host or other parts). */
    List<URL> ownResources(String folder, String suffix) throws IOException {
        if (Files.isDirectory(location)) {
            return list(location.resolve(folder), suffix);
        }
        try (FileSystem jar = FileSystems.newFileSystem(location, (ClassLoader) null)) {
            List<URL> names = new ArrayList<>();
            for (URL url : list(jar.getPath(folder), suffix)) {
                names.add(classLoader.findResource(folder + "/" + url.getPath().substring(url.getPath().lastIndexOf('/') + 1)));
            }
            return names;
        }
    }

    private static List<URL> list(Path folder, String suffix) throws IOException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> p.toString().endsWith(suffix)).sorted().map(p -> {
                try {
                    return p.toUri().toURL();
                } catch (java.net.MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.toList());
        }
    }

    void stop() {
        if (context != null) {
            context.close();
        }
        try {
            classLoader.close();
        } catch (IOException ignored) {
            // nothing held
        }
    }
}
