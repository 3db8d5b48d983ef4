/*
 * Instruments setContextLoader so that each GenericClassLoader it constructs is registered with
 * the integration right after construction. The same object is passed both as a ClassLoader and as
 * a ClassResourceSource.
 */
package org.zeroturnaround.javarebel.integration.metro.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JAXWSClassLoaderFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CtMethod setContextLoader = ctClass.getDeclaredMethod("setContextLoader");
    setContextLoader.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Only this one constructor is matched, by class name; other new expressions in the method
        // keep their bytecode. $proceed performs the real construction before the registration
        // call runs.
        if ("weblogic.utils.classloaders.GenericClassLoader".equals(e.getClassName())) {
          e.replace("$_ = $proceed($$);" +
              "IntegrationFactory.getInstance().registerClassLoader((ClassLoader)$_, (ClassResourceSource)$_);");
        }
      }
    });
  }

}
