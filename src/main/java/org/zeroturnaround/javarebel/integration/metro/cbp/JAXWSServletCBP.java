/*
 * Patches a JAX-WS servlet class so that, before handling a request, it reinitializes its endpoint
 * whenever a class reload has been seen. process adds a logger, a ReRunThrottler and a
 * SimpleClassEventListener, and registers the listener for reload events after the leaf
 * constructors. It then inserts the check at the start of doGet and doPost for an HttpServlet
 * subclass, or at the start of doRequest otherwise. HttpServlet subclasses without a jclf field
 * are left unpatched.
 */
package org.zeroturnaround.javarebel.integration.metro.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.metro.SimpleClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JAXWSServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String HTTP_SERVLET_JAVAX = "javax.servlet.http.HttpServlet";
  private static final String HTTP_SERVLET_JAKARTA = "jakarta.servlet.http.HttpServlet";
  private static final Logger log = LoggerFactory.getLogger("Metro");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(SimpleClassEventListener.class.getName());

    // Only HttpServlet subclasses require jclf. Other servlet classes are patched whether or not
    // they declare it.
    if (isHttpServlet(ctClass)) {
        if (!hasJclf(ctClass)) {
            log.info("unsupported version, metro integration disabled");
            return;
        }
    }

    ctClass.addField(CtField.make("private final Logger jrLog = LoggerFactory.getInstance().productPrefix(\"Metro\");", ctClass));
    ctClass.addField(CtField.make("private final ReRunThrottler throttler = new ReRunThrottler();", ctClass));

    ctClass.addField(CtField.make(
        "private final SimpleClassEventListener classEventListener = " +
        "new SimpleClassEventListener();", ctClass));

    // Each servlet instance registers its own listener, so the isDirty check made before a request
    // is per instance.
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
        "ReloaderFactory.getInstance().addClassReloadListener(" +
            "WeakUtil.weakCEL(classEventListener));");

    registerEndpointsBeforeRequest(ctClass);
  }

    private void registerEndpointsBeforeRequest(CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinitialize() { " +
        "  registerEndpoint();" +
        "}", ctClass));

    // The wsep field decides whether the recovery branch is compiled in at all. Without it, a
    // failed reinitialization is only logged.
    boolean hasWsep = JavassistUtil.hasDeclaredField(ctClass, "wsep");

    // The throttle is checked before isDirty, so a throttled request never queries the listener.
    // The endpoint is torn down and the request answered with 400 only when all of these hold:
    // wsep is unchanged, wsep is non-null, and the failure is an IllegalArgumentException whose
    // message contains both annotation phrases. HttpServlet code uses $2 as the response and
    // returns void; the other form uses $1.getResponse() and returns false.
    String code =
    "if (!throttler.shouldThrottle() && classEventListener.isDirty()) {" +
    "  jrLog.info(\"Reinitializing JaxWS endpoint \" + this);" +
    (hasWsep ? "  com.sun.xml.ws.api.server.WSEndpoint old = wsep;" : "") +
    "  try {" +
    "    jrReinitialize();" +
    "  } catch (Exception e) {" +
    "    jrLog.error(e);" +
        (hasWsep ?
    "    if (wsep != null && wsep == old && " +
    "        (e instanceof IllegalArgumentException) && " +
    "        (e.getMessage().indexOf(\" has neither @WebService\") > 0) && " +
    "        (e.getMessage().indexOf(\" nor @WebServiceProvider annotation\") > 0)) {" +
    "      jrLog.info(\"Endpoint annotation removed, destroy the endpoint\");" +
          (isHttpServlet(ctClass) ?
    "      wsep.dispose();" +
    "      $2.sendError(400);" +
    "      return;"
          :
    "      destroy();" +
    "      $1.getResponse().sendError(400);" +
    "      return false;") +
    "    }"
        : "") +
    "  }" +
    "}";

    code = hasJclf(ctClass) ? wrapWithJclf(code) : code;

    doBeforeRequest(ctClass, code);
  }

  /**
   * Sets the factory's context loader to the thread's current loader for the duration of the
   * check. The finally block restores that loader on the thread even if the check throws.
   */
  private String wrapWithJclf(String code) {
    return
    "ClassLoader localClassLoader = Thread.currentThread().getContextClassLoader();" +
    "this.jclf.setContextLoader(localClassLoader);" +
    "try {" +
    "  " + code +
    "} finally {" +
    "  Thread.currentThread().setContextClassLoader(localClassLoader);" +
    "}";
  }

  /**
   * getDeclaredMethod throws NotFoundException if doGet, doPost or doRequest is not declared by
   * this class itself, which aborts processing.
   */
  private void doBeforeRequest(CtClass ctClass, String code) throws NotFoundException, CannotCompileException {
      if (isHttpServlet(ctClass)) {
          log.info("Patching JAX-WS HttpServlet");
          ctClass.getDeclaredMethod("doGet").insertBefore(code);
          ctClass.getDeclaredMethod("doPost").insertBefore(code);
      } else {
          log.info("Patching JAX-WS AbstractAsyncServlet");
          ctClass.getDeclaredMethod("doRequest").insertBefore(code);
      }
  }

  /**
   * Compares the superclass name in the class file, so only direct subclasses of the javax or
   * jakarta HttpServlet match.
   */
  private boolean isHttpServlet(CtClass ctClass) throws NotFoundException {
      return ctClass.getClassFile().getSuperclass().equals(HTTP_SERVLET_JAVAX)
              || ctClass.getClassFile().getSuperclass().equals(HTTP_SERVLET_JAKARTA);
  }

    /**
     * Only fields declared in this class count, not inherited ones; NotFoundException is the
     * signal that the field is absent.
     */
    private boolean hasJclf(CtClass ctClass) {
    try {
      ctClass.getDeclaredField("jclf");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }
}
