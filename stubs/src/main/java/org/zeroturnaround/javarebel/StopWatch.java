// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel;

/** Logs how long the timed work took. */
public class StopWatch {
  private final Logger logger;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(Logger logger, String name) {
    this.logger = logger;
    this.name = name;
  }

  public void stop() {
    logger.info("{} took {} ms", new Object[] { name, (System.nanoTime() - start) / 1000000 });
  }
}
