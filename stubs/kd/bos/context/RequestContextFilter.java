package kd.bos.context;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the platform's web container set-up of the request context: each request runs with a new
 * {@link RequestContext} made from the settings, its session id taken from the HTTP session.
 */
public class RequestContextFilter implements Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        RequestContext ctx = new RequestContext();
        ctx.setGlobalSessionId(((HttpServletRequest) request).getSession(true).getId());
        RequestContext.set(ctx);
        try {
            chain.doFilter(request, response);
        } finally {
            RequestContext.remove();
        }
    }
}
