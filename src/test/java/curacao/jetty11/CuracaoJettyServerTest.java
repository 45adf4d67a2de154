/*
 * Starts real servers from CuracaoJettyServer.Builder on a system-chosen port over a temporary
 * webapp directory, then checks what a shared HttpClient receives. EchoServlet writes what the
 * application saw of each request into the body. Each server is recorded in servers_ before it
 * starts, so stopServers stops it even when start or an assertion fails.
 */
package curacao.jetty11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import curacao.servlet.jakarta.CuracaoJakartaDispatcherServlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CuracaoJettyServerTest {
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  @TempDir Path webapp_;
  private final List<Server> servers_ = new CopyOnWriteArrayList<>();

  /** Answers with what the application sees of each request; /boom throws. */
  public static class EchoServlet extends CuracaoJakartaDispatcherServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      // The dispatcher catches this exception on its pool thread and, as nothing is committed yet,
      // answers 500.
      if ("/boom".equals(request.getPathInfo())) {
        throw new IllegalStateException("boom");
      }
      String attribute = request.getParameter("attribute");
      response.getWriter().print(request.getContextPath() + " " + request.getServletPath() + " "
          + request.getPathInfo() + " " + Thread.currentThread().getName()
          + (attribute == null ? "" : " " + request.getServletContext().getAttribute(attribute)));
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
      response.getWriter().print("posted " + new String(request.getInputStream().readAllBytes()));
    }
  }

  /** A dispatcher that cannot start. */
  public static class FailingServlet extends CuracaoJakartaDispatcherServlet {
    @Override
    public void init() throws ServletException {
      throw new ServletException("cannot start");
    }
  }

  @BeforeEach
  void writeFiles() throws IOException {
    // DefaultServlet serves index.html as the static page, and error.html becomes the error page
    // in errorPageRendersEveryErrorResponse.
    Files.writeString(webapp_.resolve("index.html"), "static page");
    Files.writeString(webapp_.resolve("error.html"), "error page");
  }

  @AfterEach
  void stopServers() throws Exception {
    // Stopping a server also lets the context listener shut the request pool down, so pool threads
    // do not outlive the test.
    for (Server server : servers_) {
      server.stop();
    }
  }

  private CuracaoJettyServer.Builder builder() {
    // Port 0 lets the system pick a free port, which send reads back; an explicit base resource
    // keeps build from searching the class path.
    return new CuracaoJettyServer.Builder("/ctx").setPort(0).setDispatcherServlet(EchoServlet.class)
        .setBaseResource(Resource.newResource(webapp_));
  }

  private Server start(CuracaoJettyServer.Builder builder) throws Exception {
    Server server = builder.build();
    servers_.add(server);
    server.start();
    return server;
  }

  private static HttpResponse<String> send(Server server, String path, String postBody) throws Exception {
    // getLocalPort gives the port actually bound at start, since port 0 was requested.
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
    if (postBody != null) {
      request.POST(HttpRequest.BodyPublishers.ofString(postBody));
    }
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> get(Server server, String path) throws Exception {
    return send(server, path, null);
  }

  private static List<Thread> threadsNamed(String prefix) {
    // Scans every live thread by name, so a prefix matches each thread that exists at the moment
    // of the call.
    return Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread.getName().startsWith(prefix)).collect(Collectors.toList());
  }

  @Test
  void servesApplicationOnItsPoolAndStopsThePool() throws Exception {
    Server server = start(builder().setCuracaoMapping("/app/*"));
    HttpResponse<String> response = get(server, "/ctx/app/hello");
    assertEquals(200, response.statusCode());
    // The thread name shows doGet ran on the listener's pool rather than on a Jetty thread.
    assertTrue(response.body().matches("/ctx /app /hello curacao-\\d+"), response.body());
    assertEquals("posted data", send(server, "/ctx/app/x", "data").body());
    assertEquals(500, get(server, "/ctx/app/boom").statusCode());
    List<Thread> pool = threadsNamed("curacao-");
    assertFalse(pool.isEmpty());
    // Stopping destroys the context, whose listener shuts the pool down; each thread gets five
    // seconds, since a cached pool would otherwise keep idle threads for a minute.
    server.stop();
    for (Thread thread : pool) {
      thread.join(5000);
      assertFalse(thread.isAlive());
    }
  }

  @Test
  void defaultDispatcherAnswersMethodNotAllowed() throws Exception {
    Server server = start(builder().setDispatcherServlet(CuracaoJakartaDispatcherServlet.class));
    // The base dispatcher overrides no doGet, so HttpServlet's own doGet answers 405 on the pool
    // thread.
    assertEquals(405, get(server, "/ctx/anything").statusCode());
  }

  @Test
  void defaultConnectorListensOnLoopbackWithoutAdvertising() throws Exception {
    // The builder sets a 5 s idle timeout and the customizer 7000 ms; expecting 7000 shows the
    // customizer runs after the builder's own settings.
    Server server = start(builder().setIdleTimeout(Duration.ofSeconds(5))
        .customizeConnector(connector -> connector.setIdleTimeout(7000)));
    ServerConnector connector = (ServerConnector) server.getConnectors()[0];
    assertEquals("127.0.0.1", connector.getHost());
    assertEquals(7000, connector.getIdleTimeout());
    HttpResponse<String> response = get(server, "/ctx/");
    assertEquals(200, response.statusCode());
    assertTrue(response.headers().firstValue("Server").isEmpty());
    assertTrue(response.headers().firstValue("X-Powered-By").isEmpty());
  }

  @Test
  void connectorFactoryReplacesTheDefaultConnector() throws Exception {
    // The factory receives the server and returns the single connector that replaces the default
    // one; it sets its host but leaves its port unset.
    Server server = start(builder().setPort(1).setConnectorFactory(s -> {
      ServerConnector connector = new ServerConnector(s);
      connector.setHost("localhost");
      return connector;
    }));
    assertEquals(1, server.getConnectors().length);
    assertEquals("localhost", ((ServerConnector) server.getConnectors()[0]).getHost());
    assertEquals(200, get(server, "/ctx/").statusCode());

    // A factory returning null fails at build with NullPointerException, and combining a factory
    // with customizeConnector fails with IllegalStateException.
    assertThrows(NullPointerException.class, () -> builder().setConnectorFactory(s -> null).build());
    assertThrows(IllegalStateException.class, () -> builder()
        .setConnectorFactory(ServerConnector::new).customizeConnector(connector -> {}).build());
  }

  @Test
  void threadNameFormatNamesTheServersPool() throws Exception {
    start(builder().setThreadNameFormat("web-%d"));
    assertFalse(threadsNamed("web-0").isEmpty());
  }

  @Test
  void servesStaticFilesBesideTheApplicationMapping() throws Exception {
    Server server = start(builder().setCuracaoMapping("/app/*")
        .addServlet(new ServletHolder(DefaultServlet.class), "/"));
    assertEquals("static page", get(server, "/ctx/index.html").body());
    // The builder publishes the base resource as a context attribute, so EchoServlet's body ends
    // with that resource's string form.
    assertTrue(get(server, "/ctx/app/x?attribute=" + CuracaoJettyServer.BASE_RESOURCE_CONTEXT_ATTRIBUTE)
        .body().endsWith(" " + Resource.newResource(webapp_)));
  }

  @Test
  void findsBaseResourceOnTheClasspathOrSaysHowToSetIt() throws Exception {
    Files.createDirectory(webapp_.resolve("webapp"));
    Thread thread = Thread.currentThread();
    ClassLoader original = thread.getContextClassLoader();
    try {
      // A null parent hides every other class path entry, so the temporary directory's webapp
      // folder is the only candidate for the base resource.
      thread.setContextClassLoader(new URLClassLoader(new URL[] {webapp_.toUri().toURL()}, null));
      Server server = new CuracaoJettyServer.Builder("/").build();
      assertEquals(Resource.newResource(webapp_.resolve("webapp")),
          ((WebAppContext) server.getHandler()).getBaseResource());

      // With nothing on the class path, build has no base resource and must throw, naming
      // setBaseResource() as the remedy.
      thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
      IllegalStateException e = assertThrows(IllegalStateException.class,
          () -> new CuracaoJettyServer.Builder("/").build());
      assertTrue(e.getMessage().contains("setBaseResource()"));
    } finally {
      // Restores the loader so later tests on this thread see the usual class path.
      thread.setContextClassLoader(original);
    }
  }

  @Test
  void laterContextAttributesReplaceEarlierOnes() throws Exception {
    // Setting the same name twice keeps the later value, and an application attribute can even
    // replace the base resource the builder published.
    Server server = start(builder().setContextAttribute("name", "first").setContextAttribute("name", "second")
        .setContextAttribute(CuracaoJettyServer.BASE_RESOURCE_CONTEXT_ATTRIBUTE, "replaced"));
    assertTrue(get(server, "/ctx/x?attribute=name").body().endsWith(" second"));
    assertTrue(get(server, "/ctx/x?attribute=" + CuracaoJettyServer.BASE_RESOURCE_CONTEXT_ATTRIBUTE)
        .body().endsWith(" replaced"));
  }

  @Test
  void errorPageRendersEveryErrorResponse() throws Exception {
    // Both a 404 from DefaultServlet and the dispatcher's 500 from the thrown exception should
    // render error.html.
    Server server = start(builder().setCuracaoMapping("/app/*").setErrorPage("/error.html")
        .addServlet(new ServletHolder(DefaultServlet.class), "/"));
    HttpResponse<String> missing = get(server, "/ctx/missing.html");
    assertEquals(404, missing.statusCode());
    assertEquals("error page", missing.body());
    HttpResponse<String> failed = get(server, "/ctx/app/boom");
    assertEquals(500, failed.statusCode());
    assertEquals("error page", failed.body());
  }

  @Test
  void failedDispatcherStartThrowsOnlyWhenAsked() throws Exception {
    // Without setFailOnStartupError the server starts anyway and the failed dispatcher answers
    // 503.
    Server lenient = start(builder().setDispatcherServlet(FailingServlet.class));
    assertEquals(503, get(lenient, "/ctx/x").statusCode());

    Server strict = builder().setDispatcherServlet(FailingServlet.class).setFailOnStartupError(true).build();
    // Recorded before start so stopServers still stops it after start throws.
    servers_.add(strict);
    assertThrows(Exception.class, strict::start);
  }

  @Test
  void customizersRunAfterBuiltInSettings() throws Exception {
    // customizeContext overrides the /ctx path and customizeServer already sees stopAtShutdown
    // false, so both run after built-in settings; a default build keeps stopAtShutdown true.
    Server server = start(builder().setStopAtShutdown(false)
        .customizeContext(context -> context.setContextPath("/other"))
        .customizeServer(s -> assertFalse(s.getStopAtShutdown())));
    assertTrue(get(server, "/other/x").body().startsWith("/other "));
    assertFalse(server.getStopAtShutdown());
    assertTrue(builder().build().getStopAtShutdown());
  }

  @Test
  void refusesBadInputWhereItIsSet() {
    // Each bad value throws from its setter or the constructor, before build: a null context path
    // or one without a leading slash, ports outside 0 to 65535, and a negative idle timeout.
    assertThrows(IllegalArgumentException.class, () -> new CuracaoJettyServer.Builder("ctx"));
    assertThrows(NullPointerException.class, () -> new CuracaoJettyServer.Builder(null));
    assertThrows(NullPointerException.class, () -> builder().setHost(null));
    assertThrows(IllegalArgumentException.class, () -> builder().setPort(-1));
    assertThrows(IllegalArgumentException.class, () -> builder().setPort(65536));
    assertThrows(IllegalArgumentException.class, () -> builder().setIdleTimeout(Duration.ofSeconds(-1)));
  }
}
