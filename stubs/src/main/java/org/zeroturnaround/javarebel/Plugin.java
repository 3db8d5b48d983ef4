// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel;

public interface Plugin {
  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);
}
