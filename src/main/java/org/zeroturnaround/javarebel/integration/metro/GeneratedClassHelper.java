/*
 * Tracks, per class loader, which generated class names have already been handed out for each port
 * class, so callers know when a class must be generated again. The constructor registers the
 * helper for class reload events and for the destruction of its loader. generateNewClass answers
 * whether a name is new, a reload of a port class empties that class's set so its names count as
 * new again, and onDestroy unregisters both listeners and drops the helper.
 */
package org.zeroturnaround.javarebel.integration.metro;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * For each reloadable jaxws service creates a map for generated classes.
 */
public class GeneratedClassHelper implements ClassEventListener, ClassLoaderDestructionListener {

  private static final Logger logger = LoggerFactory.getLogger(MetroPlugin.PRODUCT_PREFIX);

  /**
   * One helper per class loader; weak keys let an entry go once its loader is collected, and the
   * helper itself reaches the loader only through a WeakReference.
   */
  private static final Map<ClassLoader, GeneratedClassHelper> instances = Collections.synchronizedMap(new WeakHashMap<ClassLoader, GeneratedClassHelper>());

  public static GeneratedClassHelper getInstance(ClassLoader cl) {
    // Locking the synchronized map itself makes the get-then-put atomic, so two threads asking for
    // the same loader share one helper.
    synchronized (instances) {
      GeneratedClassHelper helper = instances.get(cl);
      if (helper == null) {
        helper = new GeneratedClassHelper(cl);
        instances.put(cl, helper);
      }
      return helper;
    }
  }

  /**
   * Port class to the generated class names handed out for it; weak keys drop entries for unloaded
   * classes.
   */
  private final Map<Class<?>, Set<String>> generatedClassesMap = Collections.synchronizedMap(new WeakHashMap<Class<?>, Set<String>>());
  private final String id;
  private final WeakReference<ClassLoader> classLoader;
  private final ClassEventListener cel;
  private final ClassLoaderDestructionListener cdl;

  private GeneratedClassHelper(ClassLoader classLoader) {
    this.classLoader = new WeakReference<ClassLoader>(classLoader);
    id = MiscUtil.identityToString(this) + "@for@" + MiscUtil.identityToString(classLoader);
    logger.info("Initializing {}", id);

    // The wrapped listeners are kept in fields because onDestroy must remove these same objects.
    cel = ClassEventListenerUtil.bindClassLoader(this, classLoader);
    cdl = WeakUtil.weakCDL(this);

    ReloaderFactory.getInstance().addClassReloadListener(cel);
    IntegrationFactory.getInstance().addClassLoaderDestructionListener(classLoader, cdl);
  }

  public void onClassEvent(int eventType, Class<?> clazz) {
    Set<String> set = generatedClassesMap.get(clazz);
    if (logger.isTraceEnabled()) {
      logger.trace("{} clearing caches for {}, {}", new Object[] { id, clazz.getName(), set });
    } else if (set != null) {
      logger.info("{} clearing caches for {}, {}", new Object[] { id, clazz.getName(), set });
    }

    if (set != null) {
      set.clear();
    }
  }

  public int priority() {
    return 999800;
  }

  /**
   * Returns true when the caller should generate the named class. Example: with no set yet, a name
   * the loader can already load gives false, as does a collected loader; on ClassNotFoundException
   * a set is created under the map lock and the first call returns true, repeats return false,
   * until a reload of the port class clears the set.
   */
  public boolean generateNewClass(Class<?> portClass, String generatedClassName) {
    Set<String> generatedClasses = generatedClassesMap.get(portClass);

    if (generatedClasses == null) {
      try {
        ClassLoader cl = classLoader.get();
        if (cl != null)
          cl.loadClass(generatedClassName);
        return false;
      } catch (ClassNotFoundException e) {
        synchronized (generatedClassesMap) {
          generatedClasses = generatedClassesMap.get(portClass);
          if (generatedClasses == null) {
            generatedClasses = Collections.synchronizedSet(new HashSet<String>());
            generatedClassesMap.put(portClass, generatedClasses);
          }
        }
      }
    }

    return generatedClasses.add(generatedClassName);
  }

  public void onDestroy(ClassLoader classLoader) {
    logger.info("Destroying {}", id);
    IntegrationFactory.getInstance().removeClassLoaderDestructionListener(cdl);
    ReloaderFactory.getInstance().removeClassReloadListener(cel);
    generatedClassesMap.clear();
    instances.remove(classLoader);
  }

}
