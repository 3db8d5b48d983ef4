/*
 * Extends the servlet delegate class as it loads so that it implements JrWSServletDelegate and
 * JrReloadableSpringWS. It adds accessors over the delegate's existing adapters and endpoint
 * collections, a class-change listener and an optional reloader. registerEndpointUrlPattern is
 * prefixed so that each endpoint's implementation class is registered with the listener. doGet is
 * prefixed to check that listener before serving a request and, when it is dirty, to run the
 * injected reloader or reset the delegate with a reloader for the servlet API in use.
 */
package org.zeroturnaround.javarebel.integration.metro.cbp;

import com.sun.xml.ws.transport.http.servlet.JrReloadableSpringWS;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.metro.JrWSServletDelegate;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WSServletDelegateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let Javassist resolve the simple names in the source strings below, such as
    // List, ServletAdapter and RebelServletContext, so they must come before the make and insert
    // calls.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.metro");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("com.sun.xml.internal.ws.transport.http");
    cp.importPackage("com.sun.xml.ws.transport.http.servlet");
    cp.importPackage(JrWSServletDelegate.class.getName());

    ctClass.addInterface(cp.get(JrWSServletDelegate.class.getName()));

    ctClass.addMethod(CtNewMethod.make(
      "public List jrGetAdapters() { " +
      " return adapters;" +
      "}", ctClass));

    // Empties both pattern collections so endpoints can be registered again from scratch through
    // jrRegisterEndpointUrlPattern.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrClearUrlPatternEndpoints() { " +
      " fixedUrlPatternEndpoints.clear(); " +
      " pathUrlPatternEndpoints.clear();" +
      "}", ctClass));

    // Public entry that re-runs the class's own pattern registration for one adapter, including
    // the listener hook added below.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrRegisterEndpointUrlPattern(ServletAdapter adapter) { " +
      " registerEndpointUrlPattern(adapter);" +
      "}", ctClass));

    // The initializer runs in each constructor, so every delegate instance watches its own set of
    // classes.
    ctClass.addField(CtField.make(
        "private final SimpleClassEventListener jrListener = new SimpleClassEventListener();",
        ctClass));

    // A Spring-configured delegate is given a reloader that rebuilds it from the bean factory.
    ctClass.addInterface(cp.get(JrReloadableSpringWS.class.getName()));
    // Stays null unless setReloader is called, which makes doGet fall back to the API-specific
    // reloader.
    ctClass.addField(CtField.make("private Runnable jrReloader;", ctClass));
    ctClass.addMethod(CtNewMethod.make(
      "public void setReloader(Runnable reloader) { " +
      " jrReloader = reloader;" +
      "}", ctClass));

    // $1 is the adapter, and the hook runs before the original body, so re-registered endpoints
    // are watched too.
    ctClass.getDeclaredMethod("registerEndpointUrlPattern").insertBefore("Class implClass = $1.getEndpoint().getImplementationClass();"+
    		                                    "jrListener.registerClass(implClass);");

    // pick the reloader matching the servlet API namespace of doGet's request/context parameter
    CtMethod doGet = ctClass.getDeclaredMethod("doGet");
    // For example, a third parameter of type jakarta.servlet.ServletContext selects
    // JakartaWSReloader, and any other package selects JavaxWSReloader.
    String wsReloaderClassName = doGet.getParameterTypes()[2].getName().startsWith("jakarta") ? "JakartaWSReloader" : "JavaxWSReloader";
    // $3 is that same third parameter, cast to RebelServletContext, and the reload happens before
    // the request is processed.
    doGet.insertBefore(
        "if (jrListener.isDirty()) { " +
        " if (jrReloader != null) jrReloader.run(); else" +
        " new "+wsReloaderClassName+"().reset((RebelServletContext)$3, (JrWSServletDelegate)this);"+
        "}");
  }
}
