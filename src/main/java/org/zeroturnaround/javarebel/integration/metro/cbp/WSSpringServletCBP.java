/*
 * Patches the Spring web service servlet class. After its init(ServletConfig) runs, a delegate
 * implementing JrReloadableSpringWS is given a reloader that WSReloader.createSpringReloader
 * builds from the servlet context and that delegate.
 */
package org.zeroturnaround.javarebel.integration.metro.cbp;

import com.sun.xml.ws.transport.http.servlet.JrReloadableSpringWS;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WSSpringServletCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source name WSReloader and servlet types without
    // qualification.
    cp.importPackage("javax.servlet");
    cp.importPackage("com.sun.xml.ws.transport.http.servlet");
    cp.importPackage("org.zeroturnaround.javarebel.integration.metro");
    String reloadable = JrReloadableSpringWS.class.getName();
    CtMethod init = ctClass.getMethod("init", "(Ljavax/servlet/ServletConfig;)V");
    init.insertAfter(
        "if (delegate instanceof " + reloadable + ") {" +
            "  ((" + reloadable + ")delegate).setReloader(" +
            "      WSReloader.createSpringReloader(getServletContext(), delegate));" +
            "}"
    );
  }
}
