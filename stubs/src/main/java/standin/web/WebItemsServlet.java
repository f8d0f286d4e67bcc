/* Part of the stand-in Confluence host: lists the web items of a section that show for the signed-in user and the space of "key" (where the page chrome would show them). */
package standin.web;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import org.w3c.dom.Element;
import standin.Host;
import standin.Part;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WebItemsServlet extends HttpServlet {
    private final Host host;

    public WebItemsServlet(Host host) {
        this.host = host;
    }

    /** One line per displayable item of the "section" parameter: its key and its link rendered for the context. */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> context = new HashMap<>();
        if (req.getParameter("key") != null) {
            context.put("space", ((SpaceManager) host.service("spaceManager")).getSpace(req.getParameter("key")));
        }
        context.put("user", AuthenticatedUserThreadLocal.get());
        resp.setContentType("text/plain;charset=UTF-8");
        for (Element item : host.displayableItems(req.getParameter("section"), context)) {
            resp.getWriter().println(item.getAttribute("key") + " " + host.getVelocity().evaluate(Part.childText(item, "link"), context));
        }
    }
}
