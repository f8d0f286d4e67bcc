/* Part of the stand-in Confluence host: the web server and what each app's descriptor puts on it. */
package standin.web;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;
import standin.Host;
import standin.Part;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import java.util.EnumSet;

public class Web {
    private final Host host;
    private final Server server;

    public Web(Host host) {
        this.host = host;
        this.server = new Server(host.getPort());
    }

    public void start() throws Exception {
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        handler.addFilter(new FilterHolder(new RequestContext(host.getSeed())), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Part part : host.getParts()) {
            for (Element rest : part.elements("rest")) {
                // Each REST module is served only under "latest" here, while Confluence also
                // serves it under its version number.
                handler.addServlet(new ServletHolder(new ServletContainer(restModule(part, rest))), "/rest" + rest.getAttribute("path") + "/latest/*");
            }
            for (Element servlet : part.elements("servlet")) {
                HttpServlet instance = (HttpServlet) part.create(part.loadClass(servlet.getAttribute("class")));
                ServletHolder holder = new ServletHolder(instance);
                for (Element param : Part.children(servlet, "init-param")) {
                    holder.setInitParameter(Part.childText(param, "param-name"), Part.childText(param, "param-value"));
                }
                for (Element pattern : Part.children(servlet, "url-pattern")) {
                    handler.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
                }
            }
        }
        handler.addServlet(new ServletHolder(new ActionServlet(host)), "*.action");
        handler.addServlet(new ServletHolder(new WebItemsServlet(host)), "/standin/web-items");
        handler.addServlet(new ServletHolder(new MacroServlet(host)), "/standin/macro");
        server.setHandler(handler);
        server.start();
    }

    /** The part's REST resources in the packages its module lists, each made by the part's Spring context. */
    private ResourceConfig restModule(Part part, Element rest) {
        ResourceConfig config = new ResourceConfig();
        config.setClassLoader(part.getClassLoader());
        config.register(JacksonFeature.class);
        config.register(UncaughtExceptions.class);
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.setResourceLoader(new DefaultResourceLoader(part.getClassLoader()));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        for (Element pkg : Part.children(rest, "package")) {
            for (BeanDefinition found : scanner.findCandidateComponents(pkg.getTextContent().trim())) {
                config.register(part.create(part.loadClass(found.getBeanClassName())));
            }
        }
        return config;
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** What a resource throws without answering: its own response, else 500 with the exception's message as plain text. */
    public static class UncaughtExceptions implements ExceptionMapper<Exception> {
        @Override
        public Response toResponse(Exception e) {
            if (!(e instanceof WebApplicationException)) {
                org.slf4j.LoggerFactory.getLogger(Web.class).warn("Uncaught in a REST resource", e);
            }
            return e instanceof WebApplicationException ? ((WebApplicationException) e).getResponse()
                    : Response.serverError().type(MediaType.TEXT_PLAIN).entity(String.valueOf(e.getMessage())).build();
        }
    }
}
