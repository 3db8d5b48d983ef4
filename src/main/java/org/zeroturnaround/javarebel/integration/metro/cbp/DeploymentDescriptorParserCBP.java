/*
 * Rewrites a deployment descriptor parser class so that it implements
 * JrDeploymentDescriptorParser, and adds public accessors over its existing fields classLoader,
 * container, adapterFactory and names. process imports the com.sun.xml.ws.api.server and java.util
 * packages first. Without them, the source strings compiled by CtNewMethod.make could not use
 * short type names such as Container, AbstractList and Set.
 */
package org.zeroturnaround.javarebel.integration.metro.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.metro.JrDeploymentDescriptorParser;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DeploymentDescriptorParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("com.sun.xml.ws.api.server");
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrDeploymentDescriptorParser.class.getName()));

    CtField classLoaderField = ctClass.getField("classLoader");
    // Only the FINAL bit is cleared; every other modifier is kept. Otherwise the added
    // jrSetClassLoader would have to assign a final field from outside a constructor.
    classLoaderField.setModifiers(classLoaderField.getModifiers() & ~Modifier.FINAL);

    ctClass.addMethod(CtNewMethod.make("public ClassLoader jrGetClassLoader() { " +
        " return this.classLoader;" +
        "} ", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrSetClassLoader(ClassLoader cl) { " +
        " this.classLoader = cl;" +
        "} ", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Container jrGetContainer() { " +
        " return container;" +
        "} ", ctClass));

    // The cast assumes adapterFactory holds an AbstractList instance. clear empties that same list
    // in place rather than swapping in a new one.
    ctClass.addMethod(CtNewMethod.make("public void jrClearAdapterFactory() { " +
        " ((AbstractList)adapterFactory).clear();" +
        "} ", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Set jrGetNames() { " +
        " return names;" +
        "} ", ctClass));
  }

}
