/*
 * Rewrites the web-service context listener class as it loads, so that it also stores the local
 * deployment descriptor parser and a JAX-WS version string as servlet context attributes next to
 * its own servlet registration. process tries the 2.2 layout first, which patches
 * parseAdaptersAndCreateDelegate. When that method is not declared, getDeclaredMethod throws
 * NotFoundException and the 2.1 layout is patched through contextInitialized instead. Both
 * inserted snippets refer to locals named context and parser, so these must be in scope at the
 * patched line.
 */
package org.zeroturnaround.javarebel.integration.metro.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WSServletContextListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    try {
      // If the 2.1 method is missing as well, its NotFoundException escapes process.
      patchJaxWs22(ctClass);
    } catch (NotFoundException nfe) {
      // no parseAdaptersAndCreateDelegate, fall back to the JAX-WS 2.1 layout
      patchJaxWs21(ctClass);
    }

  }

  private void patchJaxWs22(CtClass ctClass) throws CannotCompileException, NotFoundException {

    CtMethod m = ctClass.getDeclaredMethod("parseAdaptersAndCreateDelegate");
    m.instrument(new ExprEditor(){
      public void edit(MethodCall m)
          throws CannotCompileException {
        // contains matches any call whose name includes registerWSServlet, and each match adds
        // another insertion.
        if (m.getMethodName().contains("registerWSServlet")) {
          if (LoggerFactory.getInstance().isTraceEnabled()) {
            LoggerFactory.getInstance().trace(String.format("Patching method %s.%s at line %d", m.getClassName(), m.getMethodName(), m.getLineNumber()));
          }
          // insertAt places the code before the statement on the call's source line, so the
          // attributes are set before the servlet is registered.
          m.where().insertAt(m.getLineNumber(), "context.setAttribute(\"org.zeroturnaround.javarebel.plugin.jaxws.deploymentDescriptorParser\", parser); "
            + "context.setAttribute(\"org.zeroturnaround.javarebel.plugin.jaxws.version\", \"2.2\");");
        }
      };
    });
  }

  private void patchJaxWs21(CtClass ctClass) throws CannotCompileException, NotFoundException {

    CtMethod m = ctClass.getDeclaredMethod("contextInitialized");
    m.instrument(new ExprEditor(){
      public void edit(MethodCall m)
          throws CannotCompileException {
        // Every setAttribute call in contextInitialized matches, so the two attributes are
        // inserted before each such line.
        if (m.getMethodName().contains("setAttribute")) {
          if (LoggerFactory.getInstance().isTraceEnabled()) {
            LoggerFactory.getInstance().trace(String.format("Patching method %s.%s at line %d", m.getClassName(), m.getMethodName(), m.getLineNumber()));
          }
          m.where().insertAt(m.getLineNumber(), "context.setAttribute(\"org.zeroturnaround.javarebel.plugin.jaxws.deploymentDescriptorParser\", parser); "
            + "context.setAttribute(\"org.zeroturnaround.javarebel.plugin.jaxws.version\", \"2.1\");");
        }
      };
    });

  }
}
