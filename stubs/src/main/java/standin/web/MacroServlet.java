/* Part of the stand-in Confluence host: renders a macro on a seeded page as the workflow app does (that app is not here), with "com.brineren.execute" in the page's render context, as the signed-in user. */
package standin.web;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.v2.macro.MacroException;
import standin.Host;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MacroServlet extends HttpServlet {
    private final Host host;

    public MacroServlet(Host host) {
        this.host = host;
    }

    /** Renders the macro "name" on page "pageId" with the other parameters as its own: 200 with its output, else 400 with the message it left for the user. */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        req.getParameterMap().forEach((key, values) -> parameters.put(key, values[0]));
        parameters.remove("name");
        parameters.remove("pageId");
        PageContext context = new PageContext(host.service(null, ContentEntityManager.class).getById(Long.parseLong(req.getParameter("pageId"))));
        context.addParam("com.brineren.execute", Boolean.TRUE);
        resp.setContentType("text/html;charset=UTF-8");
        try {
            resp.getWriter().print(host.macro(req.getParameter("name")).execute(parameters, "", context));
        } catch (MacroException e) {
            resp.setStatus(400);
            resp.getWriter().print(context.getParam("com.brineren.user.message"));
        }
    }
}
