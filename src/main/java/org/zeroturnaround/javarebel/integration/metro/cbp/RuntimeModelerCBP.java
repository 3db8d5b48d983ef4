/*
 * Patches a JAX-WS runtime modeler so that wrapper and exception bean classes are regenerated when
 * their port class changes, and so that the modeler reprocesses its port class on reload. process
 * first adds a constructor hook that reports the manifest version. It patches further only when
 * getRequestWrapperClass is declared. In that case the three bean getters are rewritten to reuse
 * an existing class unless GeneratedClassHelper asks for a new one. The modeler also becomes a
 * ClassEventListener that reruns processClass. processClass itself registers that listener for its
 * first argument, so reload events follow the modeled class.
 */
package org.zeroturnaround.javarebel.integration.metro.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.VersionStats;

public class RuntimeModelerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.metro.GeneratedClassHelper");
    cp.importPackage("org.zeroturnaround.javarebel.integration.metro.ClassBoundReferences");

    JavassistUtil.importUsedPackage(cp, ctClass);

    addMetricsHook(cp, ctClass);

    // Older modelers without this method get only the metrics hook.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getRequestWrapperClass")) {
      // Added before the two patches because the injected onClassEvent body logs through jrLogger.
      ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Metro\");", ctClass));
      preventLoadingOldClassVersion(ctClass, cp);
      regenerateClassesWhenSourceClassChanges(ctClass, cp);
    } else {
      LoggerFactory.getLogger("Metro").info("Skipped patching RuntimeModeler, older Metro.");
    }
  }

  private void preventLoadingOldClassVersion(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    CtMethod req = ctClass.getDeclaredMethod("getRequestWrapperClass");
    CtMethod resp = ctClass.getDeclaredMethod("getResponseWrapperClass");
    CtMethod exc = ctClass.getDeclaredMethod("getExceptionBeanClass");

    // Each rewritten getter first asks GeneratedClassHelper whether portClass needs a fresh $1; a
    // false answer loads the existing class. A ClassNotFoundException from loadClass falls through
    // to generation. A null classLoader field means the thread's context loader is used instead.
    String excBody =
    "  ClassLoader loader =  (classLoader == null) ? Thread.currentThread().getContextClassLoader() : classLoader;" +
    "  try {" +
    "    if (!GeneratedClassHelper.getInstance(loader).generateNewClass(portClass, $1)) {" +
    "      return loader.loadClass($1);" +
    "    }" +
    "  } catch(ClassNotFoundException e) { }" +
    "  return WrapperBeanGenerator.createExceptionBean($1, $2, targetNamespace, $3, $4, loader);";

    // When noWrapperGen is declared, the request and response getters may return WrapperComposite,
    // and the exception getter switches to the longer body. That body reads the decapitalize
    // property: Boolean.FALSE makes the flag false, while a missing or non-Boolean value keeps it
    // true. The flag is passed to the seven-argument createExceptionBean.
    String noWrapper = "";
    try {
      ctClass.getDeclaredMethod("noWrapperGen");
      noWrapper = "if (noWrapperGen()) return com.sun.xml.ws.spi.db.WrapperComposite.class;";
      excBody =
      "  boolean decapitalizeExceptionBeanProperties = true;" +
      "  Object o = config.properties().get(DecapitalizeExceptionBeanProperties);" +
      "  if (o != null && o instanceof Boolean) decapitalizeExceptionBeanProperties = ((Boolean) o).booleanValue();" +
      "  ClassLoader loader =  (classLoader == null) ? Thread.currentThread().getContextClassLoader() : classLoader;" +
      "  try {" +
      "    if (!GeneratedClassHelper.getInstance(loader).generateNewClass(portClass, $1)) {" +
      "      return loader.loadClass($1);" +
      "    }" +
      "  } catch(ClassNotFoundException e) { }" +
      "  return WrapperBeanGenerator.createExceptionBean($1, $2, targetNamespace, $3, $4, loader, decapitalizeExceptionBeanProperties);";
    } catch (NotFoundException e) {
      // no noWrapperGen(), keep the default bodies
    }

    // The noWrapper check sits after the existing-class check. A class that needs no regeneration
    // is therefore still loaded, even when noWrapperGen would return true.
    patch(req, "createRequestWrapperBean", noWrapper);
    patch(resp, "createResponseWrapperBean", noWrapper);
    exc.setBody("{" + excBody + "}");
  }

  /**
   * Turns each modeler into its own reload listener. processClass is prefixed so that every call
   * registers jrWeakCel for its first argument and adds the modeler to the set bound to portClass.
   */
  private void regenerateClassesWhenSourceClassChanges(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // jrBackReference keeps this modeler reachable as long as its port class is loaded. The class
    // holds the set itself, so the modeler's own references do not keep the class loader alive.
    ctClass.addField(CtField.make("private final ClassEventListener jrWeakCel = ClassEventListenerUtil.bindContextClassLoader(this);", ctClass));
    // Static, so one ClassBoundReferences instance is shared by every modeler of this patched
    // class.
    ctClass.addField(CtField.make("private static final ClassValue jrBackReference = new ClassBoundReferences();", ctClass));

    ctClass.addMethod(CtNewMethod.make("public int priority() { " +
    " return ClassEventListener.PRIORITY_CORE - 300;" +
    "}", ctClass));

    // If the port class no longer has @WebService, the method logs and returns without
    // reprocessing. When the two-argument processClass exists, a non-empty endpointInterface
    // replaces modeledClass and the port class is passed alongside it. A RuntimeModelerException
    // is logged and not rethrown from onClassEvent, and the stopwatch stops in every case.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) { " +
    " StopWatch sw = jrLogger.createStopWatch(\"RuntimeModeler-reprocess\");" +

        // copy of portClass; replaced by the endpoint interface when one is declared
        " Class modeledClass = this.portClass;" +

    " try {" +
    "  WebService webService= (WebService) "+getAnnotationMethodName(ctClass, cp) + "(this.portClass, WebService.class);" +
    "  if (webService == null || webService.endpointInterface() == null) {" +
    "    jrLogger.info(\"WebService removed from {}\", portClass);" +
    "    return;" +
    "  }" +
    (JavassistUtil.hasDeclaredMethod(cp, ctClass, "processClass", new String[] { Class.class.getName(), Class.class.getName() }) ?
    "  if (webService.endpointInterface().length() > 0) {" +
    "    modeledClass = getClass(webService.endpointInterface(), ModelerMessages.localizableRUNTIME_MODELER_CLASS_NOT_FOUND(webService.endpointInterface()));" +
    "  }" +
    "  processClass(modeledClass, portClass);"

    : "  processClass(modeledClass);") +
    " } catch (RuntimeModelerException e) {" +
    "   jrLogger.warn(\"Processing of \" + modeledClass + \" failed with \" + e);" +
    "   jrLogger.trace(\"Stacktrace:\", e);" +
    " } finally {" +
    "   if (sw != null)" +
    "     sw.stop();" +
    " }" +
    "}", ctClass));

    // register reloadable with classloader so we get callback when user class changes
    ctClass.getDeclaredMethod("processClass").insertBefore(
        "ReloaderFactory.getInstance().addClassReloadListener($1, jrWeakCel);" +
        "((Set) jrBackReference.get(portClass)).add(this);");
  }

  /**
   * The returned name is pasted directly before the argument list in onClassEvent. The two-Class
   * overload getPrivClassAnnotation is preferred when it is declared.
   */
  private String getAnnotationMethodName(CtClass ctClass, ClassPool cp) {
    if (JavassistUtil.hasDeclaredMethod(cp, ctClass, "getPrivClassAnnotation", new String[] { Class.class.getName(), Class.class.getName() }))
      return "getPrivClassAnnotation";
    else
      return "getAnnotation";
  }

  /**
   * Shared body for the request and response getters. createMethod names the WrapperBeanGenerator
   * factory to call, and noWrapper is either empty or the noWrapperGen early return.
   */
  private void patch(CtMethod method, String createMethod, String noWrapper) throws CannotCompileException {
    method.setBody("{" +
    "  ClassLoader loader =  (classLoader == null) ? Thread.currentThread().getContextClassLoader() : classLoader;" +
    "  try {" +
    "    if (!GeneratedClassHelper.getInstance(loader).generateNewClass(portClass, $1)) {" +
    "      return loader.loadClass($1);" +
    "    }" +
    "  } catch(ClassNotFoundException e) { }" +
    noWrapper +
    "  return WrapperBeanGenerator." + createMethod + "($1, $2, $3, loader);" +
    "}");
  }

  /**
   * Runs after the leaf constructors. getClass() there is the runtime class of the new modeler, so
   * that class is the one whose manifest version is reported.
   */
  private void addMetricsHook(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
        "{ VersionStats.reportAnyManifestVersion(\"metro-jaxws\", getClass()); }");
  }

}
