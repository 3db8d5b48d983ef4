/*
 * Adds reset and state-transfer methods to an HTTP adapter list class by compiling source strings
 * into it. The added clear logs the list's identity and then empties both adapters and addressMap.
 * jrReplaceState calls that clear first, so afterwards the list holds only the other list's
 * entries instead of a merge of both.
 */
package org.zeroturnaround.javarebel.integration.metro.cbp;

import com.sun.xml.ws.transport.http.servlet.JrHttpAdapterList;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Adds a clear() method that empties the adapters and the address map, and jrReplaceState, which
 * takes over another list's adapters and address map.
 */
public class HttpAdapterListCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.util.Map");
    cp.importPackage("java.util.HashMap");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util.MiscUtil");

    // $0 is Javassist's name for this. The package imports above let LoggerFactory and MiscUtil
    // resolve by their short names inside this source string.
    ctClass.addMethod(CtNewMethod.make(
        "public void clear() { " +
        " LoggerFactory.getLogger(\"Metro\").info(\"Clearing HttpAdapterList \" + MiscUtil.identityToString($0));" +
        " adapters.clear();" +
        " addressMap.clear();" +
        "}",
        ctClass));

    ctClass.addInterface(cp.get(JrHttpAdapterList.class.getName()));
    // other.adapters and other.addressMap are read directly as fields of the parameter, not
    // through methods. This body therefore compiles only if those fields are reachable from the
    // patched class.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReplaceState(com.sun.xml.ws.transport.http.HttpAdapterList other) { " +
        " clear();" +
        " adapters.addAll(other.adapters);" +
        " addressMap.putAll(other.addressMap);" +
        "}",
        ctClass));
  }

}
