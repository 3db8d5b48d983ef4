// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final Logger INSTANCE = new Logger("Host");

  public static Logger getLogger(String prefix) {
    return new Logger(prefix);
  }

  public static Logger getInstance() {
    return INSTANCE;
  }
}
