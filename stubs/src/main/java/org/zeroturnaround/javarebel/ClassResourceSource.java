// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel;

import java.net.URL;

/** Finds the class file of a class by its name, or null. */
public interface ClassResourceSource {
  URL getClassResource(String className);
}
