package curacao.jetty11;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Resources;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import curacao.servlet.jakarta.CuracaoJakartaContextListener;
import curacao.servlet.jakarta.CuracaoJakartaDispatcherServlet;

import jakarta.servlet.Servlet;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;

/** Builds a Curacao application over Jetty 11's {@code jakarta.servlet} API: a {@link Server}
 *  with a Curacao {@link WebAppContext} mapped under the context path. */
public final class CuracaoJettyServer {
  private CuracaoJettyServer() {}

  /** The context attribute under which the resolved base {@link Resource} is published, for
   *  libraries (templating, for example) that must read files at runtime. */
  public static final String BASE_RESOURCE_CONTEXT_ATTRIBUTE = "curacao.jetty11.base-resource";

  /**
   * Defaults to loopback, so nothing outside the host can connect unless the host is changed.
   */
  public static final String DEFAULT_HOST = "127.0.0.1";
  public static final int DEFAULT_PORT = 8080;
  public static final Duration DEFAULT_IDLE_TIMEOUT = Duration.ofSeconds(30);
  /** The default thread-pool naming pattern; must contain a single {@code %d} for the worker id. */
  public static final String DEFAULT_THREAD_NAME_FORMAT = "jetty-%d";
  public static final String DEFAULT_CURACAO_MAPPING = "/*";

  private static final String SOURCE_MAIN_WEBAPP_DIRECTORY = "src/main/webapp";
  private static final String CLASSPATH_WEBAPP_DIRECTORY = "webapp";
  private static final String CURACAO_SERVLET_NAME = "curacao";

  // Jetty's defaults, named rather than left as bare numerals.
  private static final int THREAD_POOL_MAX_THREADS = 200;
  private static final int THREAD_POOL_MIN_THREADS = 8;
  private static final int THREAD_POOL_IDLE_TIMEOUT_MS = 60_000;
  /**
   * -1 leaves the reserved-thread count to Jetty's own heuristic.
   */
  private static final int THREAD_POOL_RESERVED_THREADS = -1;

  /** An {@link HttpConfiguration} for a Curacao application: the {@code X-Powered-By} and
   *  {@code Server} response headers are suppressed unless explicitly enabled, so the stack does
   *  not advertise itself on every response. Use it when building a custom connector in
   *  {@link Builder#setConnectorFactory(Function)}. */
  public static HttpConfiguration newHttpConfiguration() {
    HttpConfiguration config = new HttpConfiguration();
    config.setSendXPoweredBy(false);
    config.setSendServerVersion(false);
    return config;
  }

  /**
   * Collects settings for build(). Setters only record values and return this for chaining; Jetty
   * objects are created only in build().
   */
  public static final class Builder {
    private final String contextPath_;
    private String threadNameFormat_ = DEFAULT_THREAD_NAME_FORMAT;
    private String host_ = DEFAULT_HOST;
    private int port_ = DEFAULT_PORT;
    private Duration idleTimeout_ = DEFAULT_IDLE_TIMEOUT;
    private final List<Consumer<ServerConnector>> connectorCustomizers_ = Lists.newArrayList();
    private Function<Server, ? extends Connector> connectorFactory_;
    private Resource baseResource_;
    private final Map<String, Object> contextAttributes_ = Maps.newLinkedHashMap();
    private Class<? extends Servlet> dispatcherServlet_ = CuracaoJakartaDispatcherServlet.class;
    private String curacaoMapping_ = DEFAULT_CURACAO_MAPPING;
    private final List<Map.Entry<ServletHolder, String>> servlets_ = Lists.newArrayList();
    private String errorPage_;
    private boolean failOnStartupError_;
    private boolean stopAtShutdown_ = true;
    private final List<Consumer<WebAppContext>> contextCustomizers_ = Lists.newArrayList();
    private final List<Consumer<Server>> serverCustomizers_ = Lists.newArrayList();

    /** @param contextPath the application's context path, beginning with {@code /}, such as {@code
     *  /my-app} or the root {@code /}. */
    public Builder(@Nonnull String contextPath) {
      Preconditions.checkNotNull(contextPath, "Context path cannot be null.");
      // Only the leading slash is checked, so a trailing slash or any other path is passed to
      // Jetty as given.
      Preconditions.checkArgument(contextPath.startsWith("/"),
          "Context path must start with a '/': %s", contextPath);
      contextPath_ = contextPath;
    }

    /** The naming pattern for the server's thread-pool threads, which must contain a single
     *  {@code %d} that's replaced by a worker id. Defaults to {@link #DEFAULT_THREAD_NAME_FORMAT}. */
    public Builder setThreadNameFormat(@Nonnull String threadNameFormat) {
      threadNameFormat_ = Preconditions.checkNotNull(threadNameFormat, "Thread name format cannot be null.");
      return this;
    }

    /** The host that the default connector is bound to. Defaults to {@link #DEFAULT_HOST}, to
     *  require a proxy in front; pass a wildcard like {@code "0.0.0.0"} or a specific interface
     *  to serve directly. */
    public Builder setHost(@Nonnull String host) {
      host_ = Preconditions.checkNotNull(host, "Host cannot be null.");
      return this;
    }

    /** The port that the default connector is bound to. Defaults to {@link #DEFAULT_PORT}. */
    public Builder setPort(int port) {
      // Port 0 asks the operating system for any free port.
      Preconditions.checkArgument(port >= 0 && port <= 65535, "Port must be between 0 and 65535: %s",
          port);
      port_ = port;
      return this;
    }

    /** The smallest {@code Duration} before an idle connection is automatically closed. Defaults
     *  to {@link #DEFAULT_IDLE_TIMEOUT}. */
    public Builder setIdleTimeout(@Nonnull Duration idleTimeout) {
      Preconditions.checkNotNull(idleTimeout, "Idle timeout cannot be null.");
      Preconditions.checkArgument(!idleTimeout.isNegative(), "Idle timeout cannot be negative: %s",
          idleTimeout);
      idleTimeout_ = idleTimeout;
      return this;
    }

    /** Adds a consumer that modifies the default {@link ServerConnector}'s configuration after its
     *  other settings but before starting, such as to disable the idle timeout. Fails if {@link
     *  #setConnectorFactory} is also used because it replaces this default connector. */
    public Builder customizeConnector(@Nonnull Consumer<ServerConnector> customizer) {
      connectorCustomizers_.add(Preconditions.checkNotNull(customizer, "Connector customizer cannot be null."));
      return this;
    }

    /** A factory for custom connectors, such as ones that are bound to a Unix domain socket for a
     *  proxy to contact. Replaces the default connector. */
    public Builder setConnectorFactory(@Nonnull Function<Server, ? extends Connector> connectorFactory) {
      connectorFactory_ = Preconditions.checkNotNull(connectorFactory, "Connector factory cannot be null.");
      return this;
    }

    /** The {@code Resource} to serve static files from. Optional; defaults to {@code
     *  src/main/webapp} in the working directory, if present, else a {@code webapp} directory of
     *  the classpath. */
    public Builder setBaseResource(@Nonnull Resource baseResource) {
      baseResource_ = Preconditions.checkNotNull(baseResource, "Base resource cannot be null.");
      return this;
    }

    /** Sets a servlet context attribute. */
    public Builder setContextAttribute(@Nonnull String name, @Nonnull Object value) {
      Preconditions.checkNotNull(name, "Attribute name cannot be null.");
      Preconditions.checkNotNull(value, "Attribute value cannot be null.");
      // Setting the same name again replaces the earlier value while keeping its original
      // insertion position.
      contextAttributes_.put(name, value);
      return this;
    }

    /** The servlet that handles the {@link #setCuracaoMapping app mapping}, by default
     *  {@link CuracaoJakartaDispatcherServlet}, which an implementation can extend. */
    public Builder setDispatcherServlet(@Nonnull Class<? extends CuracaoJakartaDispatcherServlet> dispatcherServlet) {
      dispatcherServlet_ = Preconditions.checkNotNull(dispatcherServlet, "Dispatcher servlet cannot be null.");
      return this;
    }

    /** The {@code <url-pattern>} that routes traffic into the application. Defaults to {@link
     *  #DEFAULT_CURACAO_MAPPING}, but may be set to a subpath, like {@code /app/*}, when there
     *  are other servlets in the web application, or to {@code /} when one of them serves assets. */
    public Builder setCuracaoMapping(@Nonnull String curacaoMapping) {
      curacaoMapping_ = Preconditions.checkNotNull(curacaoMapping, "Curacao mapping cannot be null.");
      return this;
    }

    /** Adds another servlet to the web-application context. Any mapping may overlap a {@link
     *  #setCuracaoMapping Curacao mapping}, but the most-specific mapping takes precedence. */
    public Builder addServlet(@Nonnull ServletHolder servlet, @Nonnull String pathSpec) {
      Preconditions.checkNotNull(servlet, "Servlet cannot be null.");
      Preconditions.checkNotNull(pathSpec, "Path spec cannot be null.");
      // Duplicate servlets or path specs are not rejected here.
      servlets_.add(Maps.immutableEntry(servlet, pathSpec));
      return this;
    }

    /** Sets the page that handles all error responses as the global error page. Optional. */
    public Builder setErrorPage(@Nonnull String errorPage) {
      errorPage_ = Preconditions.checkNotNull(errorPage, "Error page cannot be null.");
      return this;
    }

    /** If the servlet fails to start, should {@link Server#start()} throw? Defaults to
     *  {@code false}. */
    public Builder setFailOnStartupError(boolean failOnStartupError) {
      failOnStartupError_ = failOnStartupError;
      return this;
    }

    /** Whether the server should gracefully stop when the JVM exits. Defaults to {@code true}. */
    public Builder setStopAtShutdown(boolean stopAtShutdown) {
      stopAtShutdown_ = stopAtShutdown;
      return this;
    }

    /** Adds a consumer that modifies the Curacao {@link WebAppContext}'s configuration after its
     *  other settings, such as to set its resource base from a directory in the filesystem instead
     *  of this server's default. */
    public Builder customizeContext(@Nonnull Consumer<WebAppContext> customizer) {
      contextCustomizers_.add(Preconditions.checkNotNull(customizer, "Context customizer cannot be null."));
      return this;
    }

    /** Adds a consumer that modifies the constructed {@link Server}, which is {@code STOPPED} when
     *  the consumer is called, such as to add another {@link Connector} whose {@link
     *  SslConnectionFactory} is configured for TLS. */
    public Builder customizeServer(@Nonnull Consumer<Server> customizer) {
      serverCustomizers_.add(Preconditions.checkNotNull(customizer, "Server customizer cannot be null."));
      return this;
    }

    /**
     * Builds a stopped Server with one connector and the Curacao context as its handler; the
     * caller is responsible for starting it. Throws IOException if the base resource cannot be
     * resolved.
     */
    public Server build() throws IOException {
      // A connector factory replaces the default connector, so customizers added with
      // customizeConnector() would never run; this fails fast instead of ignoring them.
      Preconditions.checkState(connectorFactory_ == null || connectorCustomizers_.isEmpty(),
          "customizeConnector() changes the default connector, which setConnectorFactory() replaces; "
          + "configure the connector in the factory instead.");

      // Guava numbers threads from zero, so the default format yields jetty-0, jetty-1, and so on.
      ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat(threadNameFormat_).build();
      // The null queue and null thread group leave both to Jetty's defaults, while the thread
      // factory applies the naming pattern.
      QueuedThreadPool pool = new QueuedThreadPool(
          THREAD_POOL_MAX_THREADS, THREAD_POOL_MIN_THREADS, THREAD_POOL_IDLE_TIMEOUT_MS,
          THREAD_POOL_RESERVED_THREADS, null, null, threadFactory);
      Server server = new Server(pool);

      // The factory receives the server it will be attached to, and a null result is rejected
      // before it reaches Jetty.
      server.addConnector(connectorFactory_ != null
          ? Preconditions.checkNotNull(connectorFactory_.apply(server), "Connector factory returned null.")
          : defaultConnector(server));

      WebAppContext context = new WebAppContext(server, contextPath_, null, null, null, null,
          ServletContextHandler.NO_SESSIONS | ServletContextHandler.NO_SECURITY);
      context.setSessionHandler(null);
      context.setContextPath(contextPath_);
      // With no defaults descriptor, Jetty's standard default and JSP servlets are not registered,
      // so static files are served only by a servlet mapped here.
      context.setDefaultsDescriptor(null);
      context.setThrowUnavailableOnStartupException(failOnStartupError_);

      // Also publish the resolved base as an attribute for consumers, like templating, that must
      // read files at runtime.
      Resource baseResource = baseResource_ != null ? baseResource_ : findBaseResource();
      context.setBaseResource(baseResource);
      context.setAttribute(BASE_RESOURCE_CONTEXT_ATTRIBUTE, baseResource);

      // These are applied after the base-resource attribute, so a caller attribute with the same
      // name replaces it.
      contextAttributes_.forEach(context::setAttribute);
      // Extra servlets keep the order they were added in. Overlapping mappings are resolved by
      // specificity, not by this order.
      servlets_.forEach(servlet -> context.addServlet(servlet.getKey(), servlet.getValue()));

      ServletHolder curacaoHolder = new ServletHolder(CURACAO_SERVLET_NAME, dispatcherServlet_);
      // Without async support on the holder, any startAsync() call made while handling requests
      // throws IllegalStateException.
      curacaoHolder.setAsyncSupported(true);
      // A positive init order loads the dispatcher when the context starts rather than on the
      // first request. Startup failures therefore surface in Server.start(), which is where
      // setFailOnStartupError() decides whether to throw.
      curacaoHolder.setInitOrder(1);
      context.addEventListener(new CuracaoJakartaContextListener());
      context.addServlet(curacaoHolder, curacaoMapping_);

      if (errorPage_ != null) {
        ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();
        // This key registers the page for every error response, whatever the status code or
        // exception.
        errorHandler.addErrorPage("org.eclipse.jetty.server.error_page.global", errorPage_);
        context.setErrorHandler(errorHandler);
      }

      // Context customizers run after every built-in setting, so they can override any of them.
      contextCustomizers_.forEach(customizer -> customizer.accept(context));

      server.setHandler(context);
      server.setStopAtShutdown(stopAtShutdown_);
      // Server customizers run last, after the handler and connector are in place but before the
      // server is started.
      serverCustomizers_.forEach(customizer -> customizer.accept(server));
      return server;
    }

    /**
     * Binds to the configured host, port and idle timeout. Connector customizers run last, so they
     * can override those settings.
     */
    private ServerConnector defaultConnector(Server server) {
      ConnectionFactory connectionFactory = new HttpConnectionFactory(newHttpConfiguration());
      ServerConnector connector = new ServerConnector(server, connectionFactory);
      connector.setHost(host_);
      connector.setPort(port_);
      // toMillis() truncates, so a Duration of 1,500 microseconds becomes 1 ms and anything under
      // 1 ms becomes 0. Jetty treats a non-positive idle timeout as never timing out.
      connector.setIdleTimeout(idleTimeout_.toMillis());
      connectorCustomizers_.forEach(customizer -> customizer.accept(connector));
      return connector;
    }
  }

  /**
   * Prefers the source tree so files edited in place are served without rebuilding, then falls
   * back to the classpath.
   */
  private static Resource findBaseResource() throws IOException {
    // The path is relative to the JVM's working directory, so this matches only when the process
    // runs from the project root.
    Resource source = Resource.newResource(SOURCE_MAIN_WEBAPP_DIRECTORY);
    if (source.exists()) {
      return source;
    }
    // Falls back to a webapp directory on the classpath.
    try {
      // Guava throws IllegalArgumentException when no such resource is on the classpath; that
      // exception is rethrown below with guidance.
      return Resource.newResource(Resources.getResource(CLASSPATH_WEBAPP_DIRECTORY));
    } catch (IllegalArgumentException e) {
      throw new IllegalStateException("Found no base resource: neither " + SOURCE_MAIN_WEBAPP_DIRECTORY
                                      + " nor a \"" + CLASSPATH_WEBAPP_DIRECTORY + "\" directory on the"
                                      + " classpath exists. Set one with setBaseResource().", e);
    }
  }
}
