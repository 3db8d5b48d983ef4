/*
 * Rewrites a generated-class injector so that the classes it defines are reloadable, and so that
 * injecting the same class again redefines it in place instead of defining it anew. process adds a
 * static logger and a synchronized set, jrDefinedHere, which records each class the patched code
 * defined as reloadable. It then picks one of two patches. A declared LOGGER field selects
 * patchMetro2, which replaces the whole inject body. An inject(String, byte[]) method selects
 * patchMetro1, which edits calls inside the existing body. Both patches check jrDefinedHere, so
 * only classes they defined themselves are ever redefined.
 */
package org.zeroturnaround.javarebel.integration.metro.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class InjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Logs at processing time which patch was applied. It is separate from the jrLogger field that
   * the patched class gets.
   */
  private Logger log = LoggerFactory.getLogger("Metro");

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    JavassistUtil.importUsedPackage(cp, ctClass);

    ctClass.addField(CtField.make(
        "private static final Logger jrLogger = LoggerFactory#getLogger(\"Metro\");",
        ctClass));

    // The synchronizedSet wrapper keeps contains and add consistent when several inject calls run
    // at once.
    ctClass.addField(CtField.make(
        "private static final Set jrDefinedHere = Collections.synchronizedSet(WeakUtil#createWeakHashSet());",
        ctClass));

    // The LOGGER field is checked first. Only when it is missing does the inject(String, byte[])
    // signature decide between patchMetro1 and leaving the class unmodified.
    try {
      ctClass.getDeclaredField("LOGGER");
      patchMetro2(cp, classLoader, ctClass);
      log.info("Patched Metro 2");
    } catch (NotFoundException e) {
      if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "inject", new String[] {String.class.getName(), byte[].class.getName()})) {
        patchMetro1(cp, classLoader, ctClass);
        log.info("Patched Metro 1");
      } else {
        log.info("Skip Injector");
      }
    }
  }

  /**
   * Keeps the original inject body and edits its method calls in source order. The first get call
   * and each invoke call are therefore told apart purely by their position, which is tracked by
   * counters in the editor.
   */
  public void patchMetro1(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod injectMethod = ctClass.getDeclaredMethod("inject", cp.get(new String[] {String.class.getName(), byte[].class.getName()}));

    // jrBytes copies the byte[] parameter on entry. Inside a MethodCall replacement, $1 and $2
    // refer to the call's own arguments, so the snippets could not reach inject's bytes without
    // this local.
    injectMethod.addLocalVariable("jrBytes", cp.get(byte[].class.getName()));
    injectMethod.insertBefore("jrBytes = $2;");

    injectMethod.instrument(new ExprEditor() {

      final boolean hasFindLoadedClass = JavassistUtil.hasDeclaredField(ctClass, "findLoadedClass");

      // A getPackage field means inject makes two extra reflective invoke calls first, so every
      // later position shifts by 2.
      final int shift = JavassistUtil.hasDeclaredField(ctClass, "getPackage") ? 2 : 0;

      // Only the first get call is wrapped; any later get calls keep their original code.
      boolean firstGet = true;

      int invokeCount = 0;

      public void edit(MethodCall m) throws CannotCompileException {
        if (firstGet && "get".equals(m.getMethodName())) {
          m.replace("{" +
          "  $_ = $proceed($$);" +
          "  if ($_ != null) {" +
          "    if (jrDefinedHere.contains($_)) {" +
          "      IntegrationFactory.getInstance().redefineReloadableClass((Class)$_, jrBytes);" +
          "      jrLogger.info(\"Reloaded generated class: '{}'\", ((Class)$_).getName());" +
          "    }" +
          "  }" +
          "}");
          firstGet = false;
        } else if ("invoke".equals(m.getMethodName())) {
          // Worked example with both findLoadedClass and getPackage fields present: shift is 2, so
          // invoke number 2 (counting from 0) is the lookup and invoke number 3 is the define
          // call. With neither field present, invoke 0 is the define call.
          if (hasFindLoadedClass && invokeCount == shift) {
            m.replace("{" +
            // result = findLoadedClass(name);
            "  $_ = $proceed($$);" +
            "  if (jrDefinedHere.contains($_)) {" +
            "    IntegrationFactory.getInstance().redefineReloadableClass((Class)$_, jrBytes);" +
            "    jrLogger.info(\"Reloaded generated class: '{}'\", ((Class)$_).getName());" +
            "  }" +
            "}");
          } else if (invokeCount == (hasFindLoadedClass ? 1 : 0) + shift) {
            // $1 is the invoke target, cast to ClassLoader, and $2 is the reflective argument
            // array; its first two entries are taken as the name and the bytes. The original
            // reflective invoke runs only when defineReloadableClass returns null.
            m.replace("{" +
            // replaces the reflective defineClass call
            "  $_ = IntegrationFactory.getInstance().defineReloadableClass((ClassLoader)$1, (String)$2[0], (byte[])$2[1], null);" +
            "  if ($_ != null) {" +
            "    jrLogger.info(\"Generated class '{}' defined as reloadable\", $2[0]);" +
            "    jrDefinedHere.add($_);" +
            "  } else {" +
            "    $_ = $proceed($$);" + //  in case we failed to define the class as reloadable
            "  }" +
            "}");
          }
          // Counted after any replacement, so every invoke call advances the position by one,
          // whether it was patched or not.
          invokeCount++;
        }
      }
    });
  }

  /**
   * Chosen when the class declares LOGGER. The catch blocks in the new body log through that field
   * and wrap the failure in WebServiceException.
   */
  public void patchMetro2(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Replaces the whole body: $1 is the loader, $2 the name and $3 the bytes. A class this
    // injector defined is redefined in place, and any other loaded class is returned unchanged.
    // Only ClassNotFoundException leads to defining a new class, by the injector's own defineClass
    // (with or without a ProtectionDomain) when it cannot be defined as reloadable.
    CtMethod injectMethod = ctClass.getDeclaredMethod("inject");
    // Spliced in only when a getPackage field exists. It defines the package of the class name
    // when the loader has none yet: for a.b.C it checks package a.b, and a name with no dot skips
    // the step.
    String processPackage;
    if (JavassistUtil.hasDeclaredField(ctClass, "getPackage")) {
      processPackage =
      "   int packIndex = $2.lastIndexOf('.');" +
      "   if (packIndex != -1) {" +
      "     String pkgname = $2.substring(0, packIndex);" +
      "     Package pkg = (Package)getPackage.invoke($1, new Object[] { pkgname });" +
      "     if (pkg == null) {" +
      "       definePackage.invoke($1, new Object[] { pkgname, null, null, null, null, null, null, null });" +
      "     }" +
      "   }";
    } else {
      processPackage = "";
    }

    // When the resolveClass field exists, the resolve call runs on c after both define paths, so
    // it covers the reloadable class and the fallback alike.
    String resolveClass;
    if (JavassistUtil.hasDeclaredField(ctClass, "resolveClass")) {
      resolveClass = "   resolveClass.invoke($1, new Object[] { c });";
    } else {
      resolveClass = "";
    }

    // Slashes in the name become dots, so a/b/C is defined as a.b.C. In the fallback,
    // Arrays.copyOf fits the five-entry argument array to defineClass's parameter count: with 4
    // parameters the ProtectionDomain is dropped, and with 5 it is passed.
    injectMethod.setBody("{" +
        " try {" +
        "   Class klass = $1.loadClass($2);" +
        "   if (!jrDefinedHere.contains(klass)) {" +
        "     return klass;" +
        "   }" +
        "   IntegrationFactory.getInstance().redefineReloadableClass(klass, $3);" +
        "   jrLogger.info(\"Reloaded generated class: '{}'\", $2);" +
        "   return klass;" +
        " } catch (ClassNotFoundException e) { }" +
        " try {" +
        processPackage +
        "   String dotClassName = $2.replace('/','.');" +
        "    Class c = IntegrationFactory.getInstance().defineReloadableClass($1, dotClassName, $3, null);" +
        "   if (c == null) {" + // in case we failed to define the class as reloadable
        "     c = (Class)defineClass.invoke($1, Arrays.copyOf(new Object[] { dotClassName, $3, new Integer(0), new Integer($3.length), " + ctClass.getName() + ".class.getProtectionDomain() }, defineClass.getParameterTypes().length));" +
        "   } else {" +
        "     jrLogger.info(\"Generated class '{}' defined as reloadable \", $2);" +
        "     jrDefinedHere.add(c);" +
        "   }" +
        resolveClass +
        "   return c;" +
        " } catch (IllegalAccessException e) {" +
        "   LOGGER.log(java.util.logging.Level#FINE,\"Unable to inject \" + $2, e);" +
        "   throw new WebServiceException(e);" +
        " } catch (java.lang.reflect.InvocationTargetException e) {" +
        "   LOGGER.log(java.util.logging.Level#FINE,\"Unable to inject \" + $2, e);" +
        "   throw new WebServiceException(e);" +
        " } " +
        " }");
  }
}
