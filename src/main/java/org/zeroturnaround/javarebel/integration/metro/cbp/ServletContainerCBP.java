/*
 * Makes a servlet container class implement JrServletContainer by adding jrClearEndpoints. That
 * method clears the collection returned by module.getBoundEndpoints() in place, without building a
 * new one.
 */
package org.zeroturnaround.javarebel.integration.metro.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.metro.JrServletContainer;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ServletContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.addInterface(classPool.get(JrServletContainer.class.getName()));

    ctClass.addMethod(CtNewMethod.make(
        "public void jrClearEndpoints() { " +
        "  module.getBoundEndpoints().clear();" +
        "}", ctClass));
  }

}
