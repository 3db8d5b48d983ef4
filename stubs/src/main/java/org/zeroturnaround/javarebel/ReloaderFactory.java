// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel;

public class ReloaderFactory {
  private static final Reloader INSTANCE = new Reloader();

  public static Reloader getInstance() {
    return INSTANCE;
  }
}
