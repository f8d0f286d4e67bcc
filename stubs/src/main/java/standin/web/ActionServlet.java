/* Part of the stand-in Confluence host: runs the apps' xwork actions at /<namespace>/<name>.action and renders their Velocity results. */
package standin.web;

import com.atlassian.xwork.PermittedMethods;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.w3c.dom.Element;
import standin.Host;
import standin.Part;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ActionServlet extends HttpServlet {
    private final Host host;

    public ActionServlet(Host host) {
        this.host = host;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        int slash = path.lastIndexOf('/');
        String namespace = slash <= 0 ? "/" : path.substring(0, slash);
        String name = path.substring(slash + 1, path.length() - ".action".length());
        for (Part part : host.getParts()) {
            for (Element xwork : part.elements("xwork")) {
                for (Element pkg : Part.children(xwork, "package")) {
                    if (!namespace.equals(pkg.getAttribute("namespace"))) {
                        continue;
                    }
                    for (Element action : Part.children(pkg, "action")) {
                        if (name.equals(action.getAttribute("name"))) {
                            run(part, action, req, resp);
                            return;
                        }
                    }
                }
            }
        }
        resp.sendError(404, "No action " + path);
    }

    private void run(Part part, Element action, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Object instance = part.create(part.loadClass(action.getAttribute("class")));
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(instance);
        req.getParameterMap().forEach((key, values) -> {
            if (wrapper.isWritableProperty(key)) {
                // Binds only the first value of a repeated request parameter, through Spring's
                // BeanWrapper, and skips any name that is not a writable property. XWork's own
                // parameter binding can fill an array property from all of the values.
                wrapper.setPropertyValue(key, values[0]);
            }
        });
        String methodName = action.getAttribute("method").isEmpty() ? "execute" : action.getAttribute("method");
        String result;
        try {
            // An action that has checkPermissions() (a space action's, after its space key is bound) is refused when it answers false.
            Method check = Arrays.stream(instance.getClass().getMethods())
                    .filter(m -> "checkPermissions".equals(m.getName()) && m.getParameterCount() == 0).findFirst().orElse(null);
            if (check != null && Boolean.FALSE.equals(check.invoke(instance))) {
                resp.sendError(403, "Not permitted");
                return;
            }
            Method method = instance.getClass().getMethod(methodName);
            PermittedMethods permitted = method.getAnnotation(PermittedMethods.class);
            if (permitted != null && Arrays.stream(permitted.value()).noneMatch(m -> m.name().equals(req.getMethod()))) {
                resp.sendError(405, req.getMethod() + " is not permitted");
                return;
            }
            result = String.valueOf(method.invoke(instance));
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
        for (Element view : Part.children(action, "result")) {
            if (result.equals(view.getAttribute("name"))) {
                Map<String, Object> context = new HashMap<>();
                context.put("action", instance);
                context.put("req", req);
                context.put("baseUrl", host.getBaseUrl());
                resp.setContentType("text/html;charset=UTF-8");
                resp.getWriter().write(host.getVelocity().render(part.getClassLoader(), view.getTextContent().trim(), context));
                return;
            }
        }
        resp.sendError(500, "No view for result " + result);
    }
}
