// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part: runs the processors registered for a class when that class first loads,
 * defines and redefines reloadable classes, and calls class-loader destruction listeners when
 * their loader's web app stops.
 */
public class Integration implements ClassFileTransformer {
  private static final Logger log = LoggerFactory.getInstance();

  private final Map<String, List<ClassBytecodeProcessor>> processors = new ConcurrentHashMap<>();
  private final Map<ClassLoader, List<ClassLoaderDestructionListener>> destructionListeners = Collections.synchronizedMap(new WeakHashMap<>());

  /** The plugin's class loader is the one its processors are loaded from; they see it anyway. */
  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(className, processor);
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    processors.computeIfAbsent(className, k -> new CopyOnWriteArrayList<>()).add(processor);
  }

  public Class<?> defineReloadableClass(ClassLoader cl, String name, byte[] bytes, ProtectionDomain pd) {
    try {
      Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      define.setAccessible(true);
      return (Class<?>) define.invoke(cl, name, bytes, 0, bytes.length, pd);
    } catch (ReflectiveOperationException e) {
      log.errorEcho("Could not define " + name, e);
      return null;
    }
  }

  public void redefineReloadableClass(Class<?> clazz, byte[] bytes) {
    try {
      HostAgent.instrumentation.redefineClasses(new ClassDefinition(clazz, bytes));
    } catch (Exception | LinkageError e) {
      log.errorEcho("Could not redefine " + clazz.getName(), e);
    }
  }

  /** The host would find the classes of such a loader through crs; the stand-in logs it. */
  public void registerClassLoader(ClassLoader cl, ClassResourceSource crs) {
    log.info("Registered class loader {}", cl);
  }

  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
    destructionListeners.computeIfAbsent(cl, k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener listener) {
    synchronized (destructionListeners) {
      destructionListeners.values().forEach(list -> list.remove(listener));
    }
  }

  /** Called by the container when the web app of this class loader stops. */
  public void classLoaderDestroyed(ClassLoader cl) {
    List<ClassLoaderDestructionListener> listeners = destructionListeners.remove(cl);
    if (listeners != null) {
      listeners.forEach(listener -> listener.onDestroy(cl));
    }
  }

  @Override
  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (internalName == null || redefined != null) {
      return null;
    }
    String className = internalName.replace('/', '.');
    ReloaderFactory.getInstance().watch(loader, className, pd);
    List<ClassBytecodeProcessor> list = processors.get(className);
    if (list == null) {
      return null;
    }
    for (ClassBytecodeProcessor processor : list) {
      try {
        bytes = processor.process(loader, className, bytes);
        log.info("Patched {} with {}", new Object[] { className, processor.getClass().getName() });
      } catch (Throwable e) {
        log.errorEcho("Patching " + className + " with " + processor.getClass().getName() + " failed", e);
      }
    }
    return bytes;
  }
}
