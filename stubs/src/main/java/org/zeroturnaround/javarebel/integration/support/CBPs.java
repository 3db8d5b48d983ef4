// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;

/** Helpers for processors. */
public class CBPs {
  private final CtClass ctClass;

  private CBPs(CtClass ctClass) {
    this.ctClass = ctClass;
  }

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(ctClass);
  }

  /** Adds code at the end of each constructor that calls a super constructor, so once a new object. */
  public void insertAfterLeafCtors(String code) throws CannotCompileException {
    for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
      if (ctor.callsSuper()) {
        ctor.insertAfter(code);
      }
    }
  }
}
