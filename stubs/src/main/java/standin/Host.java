/* The stand-in Confluence host: starts Jetty, loads the apps' jars and serves what their descriptors declare. */
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.upm.api.license.PluginLicenseManager;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;
import standin.web.Web;

import java.beans.Introspector;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Slf4j
public class Host {
    private static volatile Host current;

    @Getter
    private final int port;
    @Getter
    private final String baseUrl;
    @Getter
    private final File sharedHome;
    @Getter
    private final Seed seed = Seed.load();
    @Getter
    private final Velocity velocity = new Velocity();
    @Getter
    private final List<Part> parts = new ArrayList<>();
    /** Host services by the API type they serve. */
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    /** Services the apps export, by interface name (what OSGi look-ups read). */
    @Getter
    private final Map<String, Object> exported = new ConcurrentHashMap<>();
    /** Each part's ActiveObjects, made on first use. */
    private final Map<Part, HostActiveObjects> activeObjects = new ConcurrentHashMap<>();
    private Web web;
    /** Runs the apps' job-config runners on their schedules. */
    private final HostScheduler scheduler = new HostScheduler();
    /** The apps' macros by name, made on first use. */
    private final Map<String, BaseMacro> macros = new ConcurrentHashMap<>();

    private Host(int port, String baseUrl, File sharedHome) {
        this.port = port;
        this.baseUrl = baseUrl;
        this.sharedHome = sharedHome;
    }

    public static Host current() {
        return current;
    }

    /**
     * Starts the host on a port (0 picks a free one) with the apps at these locations (jars or class folders).
     * Settings: standin.baseUrl (default http://localhost:port), standin.home (the shared home folder).
     */
    public static Host start(int port, List<Path> partLocations) throws Exception {
        if (port == 0) {
            try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        String baseUrl = System.getProperty("standin.baseUrl", "http://localhost:" + port);
        String home = System.getProperty("standin.home");
        File sharedHome = home != null ? new File(home) : Files.createTempDirectory("standin-home").toFile();
        sharedHome.mkdirs();
        Host host = new Host(port, baseUrl, sharedHome);
        current = host;
        HostServices.register(host);
        List<ClassLoader> shared = new ArrayList<>();
        for (Path location : partLocations) {
            Part part = new Part(location.toAbsolutePath(), Host.class.getClassLoader(), new ArrayList<>(shared));
            host.parts.add(part);
            if (part.elements("component").stream().anyMatch(c -> "true".equals(c.getAttribute("public")))) {
                shared.add(part.getClassLoader());
            }
        }
        for (Part part : host.parts) {
            part.start(host.servicesFor(part));
            host.exportComponents(part);
            host.scheduler.schedule(part);
            log.info("Started {} ({})", part.getName(), part.getKey());
        }
        host.web = new Web(host);
        host.web.start();
        return host;
    }

    public void stop() throws Exception {
        scheduler.stop();
        web.stop();
        for (Part part : parts) {
            part.stop();
        }
        if (current == this) {
            current = null;
        }
    }

    /** Adds a host service under the API type it serves. */
    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    /** The host service of that type as the part sees it (its own i18n and licence), else a service another part exports. */
    public <T> T service(Part part, Class<T> type) {
        if (type == I18nResolver.class) {
            return type.cast(new PartI18nResolver(part));
        }
        if (type == PluginLicenseManager.class) {
            return type.cast(new NoLicensePluginLicenseManager(part.getKey()));
        }
        if (type == ActiveObjects.class) {
            return type.cast(activeObjects(part));
        }
        if (type == DatabaseAccessor.class) {
            return type.cast(new HostDatabaseAccessor(activeObjects(part)));
        }
        Object service = services.get(type);
        return type.cast(service != null ? service : exported.get(type.getName()));
    }

    private GenericApplicationContext servicesFor(Part part) {
        GenericApplicationContext context = new GenericApplicationContext();
        ConfigurableListableBeanFactory factory = context.getBeanFactory();
        List<Class<?>> types = new ArrayList<>(services.keySet());
        types.add(I18nResolver.class);
        types.add(PluginLicenseManager.class);
        types.add(ActiveObjects.class);
        types.add(DatabaseAccessor.class);
        for (Class<?> type : types) {
            factory.registerSingleton(Introspector.decapitalize(type.getSimpleName()), service(part, type));
        }
        context.refresh();
        return context;
    }

    /** The part's ActiveObjects (its entities on the host's database). */
    public HostActiveObjects activeObjects(Part part) {
        return activeObjects.computeIfAbsent(part, HostActiveObjects::new);
    }

    private void exportComponents(Part part) {
        for (Element component : part.elements("component")) {
            if ("true".equals(component.getAttribute("public"))) {
                Object bean = part.getContext().getBean(component.getAttribute("key"));
                for (Element type : Part.children(component, "interface")) {
                    exported.put(type.getTextContent().trim(), bean);
                }
            }
        }
        // @ExportAsService beans, under the interfaces the annotation names, else all the interfaces of their class.
        for (String name : part.getContext().getBeanNamesForAnnotation(ExportAsService.class)) {
            Object bean = part.getContext().getBean(name);
            Class<?>[] types = part.getContext().findAnnotationOnBean(name, ExportAsService.class).value();
            for (Class<?> type : types.length > 0 ? types : bean.getClass().getInterfaces()) {
                exported.put(type.getName(), bean);
            }
        }
    }

    /** The host service under that bean name (the decapitalized simple name of its API type), or null. */
    public Object service(String name) {
        return services.entrySet().stream().filter(e -> Introspector.decapitalize(e.getKey().getSimpleName()).equals(name))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    /** Runs the job of that job-config key now (as its schedule would), on the calling thread. */
    public JobRunnerResponse runJob(String jobConfigKey) {
        return scheduler.run(jobConfigKey);
    }

    /** The macro of that name declared by an app (its class made through the app's context), or null. */
    public BaseMacro macro(String name) {
        return macros.computeIfAbsent(name, n -> parts.stream().flatMap(p -> p.elements("macro").stream()
                .filter(m -> n.equals(m.getAttribute("name")))
                .map(m -> (BaseMacro) p.create(p.loadClass(m.getAttribute("class")))))
                .findFirst().orElse(null));
    }

    /**
     * The apps' web items of a section that show for this context ("space", "user"): those without a condition and
     * those whose condition (made through the app's context) passes, evaluated as the context's user.
     */
    public List<Element> displayableItems(String section, Map<String, Object> context) {
        List<Element> items = new ArrayList<>();
        ConfluenceUser before = AuthenticatedUserThreadLocal.get();
        AuthenticatedUserThreadLocal.set((ConfluenceUser) context.get("user"));
        try {
            for (Part part : parts) {
                for (Element item : part.elements("web-item")) {
                    List<Element> conditions = Part.children(item, "condition");
                    if (item.getAttribute("section").equals(section) && conditions.stream().allMatch(c ->
                            ((BaseConfluenceCondition) part.create(part.loadClass(c.getAttribute("class")))).shouldDisplay(context))) {
                        items.add(item);
                    }
                }
            }
        } finally {
            AuthenticatedUserThreadLocal.set(before);
        }
        return items;
    }

    public Part part(String key) {
        return parts.stream().filter(p -> p.getKey().equals(key)).findFirst().orElse(null);
    }

    /** The part whose class called the method that calls this. */
    public static Part callerPart() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
                .map(StackWalker.StackFrame::getDeclaringClass)
                .filter(c -> c.getClassLoader() instanceof PartClassLoader)
                .findFirst()
                .flatMap(c -> current.parts.stream().filter(p -> p.getClassLoader() == c.getClassLoader()).findFirst())
                .orElse(null));
    }

    /** Starts the host on standin.port (default 8090) with the apps given, or the jars in the target folders of the apps. */
    public static void main(String[] args) throws Exception {
        List<Path> locations = new ArrayList<>();
        for (String arg : args) {
            locations.add(Paths.get(arg));
        }
        if (locations.isEmpty()) {
            try (Stream<Path> folders = Files.list(Paths.get("."))) {
                for (Path folder : folders.filter(p -> p.getFileName().toString().matches("\\d{3}_.*")).sorted().collect(Collectors.toList())) {
                    try (Stream<Path> jars = Files.list(folder.resolve("target"))) {
                        jars.filter(p -> p.toString().endsWith(".jar")).forEach(locations::add);
                    }
                }
            }
        }
        Host host = start(Integer.getInteger("standin.port", 8090), locations);
        log.info("Stand-in Confluence at {} with {}; shared home {}", host.getBaseUrl(), locations, host.getSharedHome());
    }
}
