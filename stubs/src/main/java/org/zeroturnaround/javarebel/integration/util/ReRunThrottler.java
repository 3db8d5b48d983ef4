// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel.integration.util;

/** Lets a check run at most once a second. */
public class ReRunThrottler {
  private static final long INTERVAL_MILLIS = 1000;
  private long lastRun;

  /** False, and the clock restarts, when a second has passed since the last run; else true. */
  public synchronized boolean shouldThrottle() {
    long now = System.currentTimeMillis();
    if (now - lastRun < INTERVAL_MILLIS) {
      return true;
    }
    lastRun = now;
    return false;
  }
}
