// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel;

public interface ClassLoaderDestructionListener {
  void onDestroy(ClassLoader classLoader);
}
