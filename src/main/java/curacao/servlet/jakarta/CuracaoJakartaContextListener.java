package curacao.servlet.jakarta;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Starts the application's request pool with the servlet context, publishes it under {@link
 *  #EXECUTOR_SERVICE_CONTEXT_ATTRIBUTE}, and shuts it down when the context is destroyed. */
public final class CuracaoJakartaContextListener implements ServletContextListener {
  /** The context attribute under which the request pool, an {@link ExecutorService}, is published. */
  public static final String EXECUTOR_SERVICE_CONTEXT_ATTRIBUTE = "curacao.executor-service";

  private static final String THREAD_NAME_FORMAT = "curacao-%d";
  private static final long SHUTDOWN_TIMEOUT_SECONDS = 30;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    // Guava numbers threads from zero, so the pool's threads are curacao-0, curacao-1, and so on.
    ExecutorService executor = Executors.newCachedThreadPool(
        new ThreadFactoryBuilder().setNameFormat(THREAD_NAME_FORMAT).build());
    event.getServletContext().setAttribute(EXECUTOR_SERVICE_CONTEXT_ATTRIBUTE, executor);
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    ExecutorService executor =
        (ExecutorService) event.getServletContext().getAttribute(EXECUTOR_SERVICE_CONTEXT_ATTRIBUTE);
    // Requests in flight may finish; then any thread still running is interrupted.
    executor.shutdown();
    try {
      if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        executor.shutdownNow();
      }
    } catch (InterruptedException e) {
      executor.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
}
