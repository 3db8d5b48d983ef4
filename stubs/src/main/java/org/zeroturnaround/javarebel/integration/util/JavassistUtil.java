// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel.integration.util;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

public class JavassistUtil {
  /** Imports the package of every class that the class refers to, for source code added to it. */
  public static void importUsedPackage(ClassPool cp, CtClass ctClass) {
    for (String name : ctClass.getRefClasses()) {
      int dot = name.lastIndexOf('.');
      if (dot > 0) {
        cp.importPackage(name.substring(0, dot));
      }
    }
  }

  public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String name, String[] paramTypes) {
    try {
      ctClass.getDeclaredMethod(name, cp.get(paramTypes));
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    try {
      ctClass.getDeclaredMethod(name);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    try {
      ctClass.getDeclaredField(name);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }
}
