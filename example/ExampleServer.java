import curacao.jetty11.CuracaoJettyServer;
import curacao.servlet.jakarta.CuracaoJakartaDispatcherServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletHolder;

/** Serves a greeting at /api/* and the static files of src/main/webapp at /. */
public final class ExampleServer {
  /** Answers GET /api/hello?name=... with a greeting. */
  public static class GreetingServlet extends CuracaoJakartaDispatcherServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String name = request.getParameter("name");
      response.setContentType("text/plain; charset=UTF-8");
      // A missing name parameter yields "Hello, world!", but an empty one yields "Hello, !".
      response.getWriter().println("Hello, " + (name == null ? "world" : name) + "!");
    }
  }

  public static void main(String[] args) throws Exception {
    // A non-numeric first argument makes Integer.parseInt throw before any server is built.
    Server server = new CuracaoJettyServer.Builder("/")
        .setPort(args.length > 0 ? Integer.parseInt(args[0]) : 8080)
        .setDispatcherServlet(GreetingServlet.class)
        .setCuracaoMapping("/api/*")
        .addServlet(new ServletHolder(DefaultServlet.class), "/")
        .build();
    server.start();
    // join blocks main until the server stops.
    server.join();
  }
}
