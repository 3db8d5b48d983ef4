// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int PRIORITY_CORE = 1000000;

  /** Called after clazz was reloaded; listeners of higher priority are called first. */
  void onClassEvent(int eventType, Class<?> clazz);

  int priority();
}
