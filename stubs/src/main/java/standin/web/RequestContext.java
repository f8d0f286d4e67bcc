/* Part of the stand-in Confluence host: signs the user in from an HTTP Basic header and holds the request for the thread. */
package standin.web;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import standin.Seed;
import standin.SeedUser;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

public class RequestContext implements Filter {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();
    private final Seed seed;

    public RequestContext(Seed seed) {
        this.seed = seed;
    }

    public static HttpServletRequest request() {
        return REQUEST.get();
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String header = request.getHeader("Authorization");
        SeedUser user = null;
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            Optional<SeedUser> found = seed.user(credentials[0]);
            if (found.isEmpty() || credentials.length < 2 || !found.get().passwordMatches(credentials[1])) {
                ((HttpServletResponse) res).sendError(401, "Unknown user or wrong password");
                return;
            }
            user = found.get();
        }
        ServletRequestAttributes attributes = new ServletRequestAttributes(request, (HttpServletResponse) res);
        RequestContextHolder.setRequestAttributes(attributes);
        REQUEST.set(request);
        AuthenticatedUserThreadLocal.set(user);
        try {
            chain.doFilter(req, res);
        } finally {
            AuthenticatedUserThreadLocal.set(null);
            REQUEST.remove();
            attributes.requestCompleted();
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
