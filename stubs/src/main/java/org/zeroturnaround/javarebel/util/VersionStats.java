// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

/** The host gathers the versions of the libraries it meets; the stand-in only traces them. */
public class VersionStats {
  public static void reportAnyManifestVersion(String library, Class<?> clazz) {
    Package p = clazz.getPackage();
    LoggerFactory.getInstance().trace(library + " version " + (p == null ? null : p.getImplementationVersion()));
  }
}
