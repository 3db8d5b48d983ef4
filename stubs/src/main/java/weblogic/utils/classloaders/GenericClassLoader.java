// Stand-in for WebLogic's GenericClassLoader; not the real product.
package weblogic.utils.classloaders;

import java.net.URL;

import org.zeroturnaround.javarebel.ClassResourceSource;

/** A class loader over its parent that is also a ClassResourceSource, as the host makes it. */
public class GenericClassLoader extends ClassLoader implements ClassResourceSource {
  public GenericClassLoader(ClassLoader parent) {
    super(parent);
  }

  @Override
  public URL getClassResource(String className) {
    return getResource(className.replace('.', '/') + ".class");
  }
}
