// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Hands the class to process(ClassPool, ClassLoader, CtClass) and returns its new bytes. The pool
 * sees the loading class loader, the processor's own (the plugin's) and the JDK's.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {
  private boolean duplicatePatchingProtection;

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /** A class that carries this processor's mark already is left as it is. */
  public ClassBytecodeProcessor withDuplicatePatchingProtection() {
    duplicatePatchingProtection = true;
    return this;
  }

  @Override
  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    try {
      ClassPool cp = new ClassPool(true);
      if (cl != null) {
        cp.insertClassPath(new LoaderClassPath(cl));
      }
      cp.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      if (duplicatePatchingProtection) {
        String mark = "__patchedBy_" + getClass().getName().replaceAll("\\W", "_");
        try {
          ctClass.getDeclaredField(mark);
          return bytecode;
        } catch (NotFoundException e) {
          ctClass.addField(CtField.make("private static final boolean " + mark + " = true;", ctClass));
        }
      }
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
