// Stand-in for the host agent, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel;

import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The agent: -javaagent:host-agent-stub.jar=PluginClass (or -Dhost.plugin=PluginClass) creates the
 * plugin, asks checkDependencies over the system class loader and calls preinit when that is true.
 * It makes Tomcat's ServletContext a RebelServletContext that takes new servlets while running,
 * tells destruction listeners when a web app's class loader stops, and looks for changed class
 * files every quarter second.
 */
public class HostAgent {
  static Instrumentation instrumentation;
  private static final Logger log = LoggerFactory.getInstance();

  public static void premain(String args, Instrumentation inst) throws Exception {
    instrumentation = inst;
    // defineReloadableClass calls ClassLoader.defineClass
    inst.redefineModule(Object.class.getModule(), Set.of(), Map.of(), Map.of("java.lang", Set.of(HostAgent.class.getModule())), Set.of(), Map.of());

    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("org.apache.catalina.core.ApplicationContextFacade", new JavassistClassBytecodeProcessor() {
      @Override
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(RebelServletContext.class.getName()));
      }
    });
    integration.addIntegrationProcessor("org.apache.catalina.loader.WebappClassLoaderBase", new JavassistClassBytecodeProcessor() {
      @Override
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.getDeclaredMethod("stop").insertBefore(IntegrationFactory.class.getName() + ".getInstance().classLoaderDestroyed(this);");
      }
    });
    // lets the reloading plugin register servlets and mappings on a web app that is running
    integration.addIntegrationProcessor("org.apache.catalina.core.ApplicationContext", new JavassistClassBytecodeProcessor() {
      @Override
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.getDeclaredMethod("checkState").insertBefore("if (context.getState().isAvailable()) return;");
      }
    });
    inst.addTransformer(integration);

    String pluginClass = args != null && !args.isEmpty() ? args : System.getProperty("host.plugin");
    if (pluginClass != null) {
      ClassLoader cl = ClassLoader.getSystemClassLoader();
      Plugin plugin = (Plugin) cl.loadClass(pluginClass).getDeclaredConstructor().newInstance();
      if (plugin.checkDependencies(cl, name -> cl.getResource(name.replace('.', '/') + ".class"))) {
        plugin.preinit();
        log.info("Plugin {} is active", pluginClass);
      } else {
        log.info("Plugin {} is not active: the classes it needs are missing", pluginClass);
      }
    }

    Thread watcher = new Thread(() -> {
      while (true) {
        try {
          Thread.sleep(250);
          ReloaderFactory.getInstance().checkForChanges();
        } catch (InterruptedException e) {
          return;
        }
      }
    }, "host-class-watcher");
    watcher.setDaemon(true);
    watcher.start();
  }
}
