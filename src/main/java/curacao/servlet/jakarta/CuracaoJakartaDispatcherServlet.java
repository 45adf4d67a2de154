package curacao.servlet.jakarta;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/** Hands each request, as an async request, to the pool that {@link CuracaoJakartaContextListener}
 *  started, where it runs through {@link HttpServlet}'s methods ({@code doGet}, {@code doPost}, …),
 *  which an application overrides in a subclass. */
public class CuracaoJakartaDispatcherServlet extends HttpServlet {
  private static final System.Logger LOG = System.getLogger(CuracaoJakartaDispatcherServlet.class.getName());

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) {
    ExecutorService executor = (ExecutorService) getServletContext().getAttribute(
        CuracaoJakartaContextListener.EXECUTOR_SERVICE_CONTEXT_ATTRIBUTE);
    // The container clears the paths and context of the request once this method returns, so the
    // handler gets a request that keeps the values they have now.
    HttpServletRequest pinned = new PinnedRequest(request);
    AsyncContext async = request.startAsync(pinned, response);
    executor.execute(() -> {
      try {
        super.service(pinned, response);
      } catch (Exception e) {
        LOG.log(System.Logger.Level.ERROR, "Failed to handle " + pinned.getRequestURI(), e);
        if (!response.isCommitted()) {
          try {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          } catch (IOException sendFailure) {
            LOG.log(System.Logger.Level.ERROR, "Failed to send the error", sendFailure);
          }
        }
      } finally {
        async.complete();
      }
    });
  }

  /** A request whose context path, servlet context, servlet path and path info are read once. */
  private static final class PinnedRequest extends HttpServletRequestWrapper {
    private final String contextPath_;
    private final ServletContext servletContext_;
    private final String servletPath_;
    private final String pathInfo_;

    private PinnedRequest(HttpServletRequest request) {
      super(request);
      contextPath_ = request.getContextPath();
      servletContext_ = request.getServletContext();
      servletPath_ = request.getServletPath();
      pathInfo_ = request.getPathInfo();
    }

    @Override
    public String getContextPath() {
      return contextPath_;
    }

    @Override
    public ServletContext getServletContext() {
      return servletContext_;
    }

    @Override
    public String getServletPath() {
      return servletPath_;
    }

    @Override
    public String getPathInfo() {
      return pathInfo_;
    }
  }
}
