// Stand-in for WebLogic's JAX-WS class loader factory, written from what the plugin patches; not the real product.
package weblogic.wsee.util;

import weblogic.utils.classloaders.GenericClassLoader;

public class JAXWSClassLoaderFactory {
  /** Makes a new GenericClassLoader over the given loader the thread's context class loader. */
  public void setContextLoader(ClassLoader loader) {
    Thread.currentThread().setContextClassLoader(new GenericClassLoader(loader));
  }
}
