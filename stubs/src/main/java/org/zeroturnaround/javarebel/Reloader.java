// Stand-in for the host agent's SDK, written from the plugin's calls; not the real product.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class loaded from a directory (not a jar) is reloadable: when its class file changes, the host
 * redefines the class and calls the listeners for it, highest priority first.
 */
public class Reloader {
  static final int EVENT_RELOADED = 1;
  private static final Logger log = LoggerFactory.getInstance();

  private final List<ClassEventListener> globalListeners = new CopyOnWriteArrayList<>();
  private final Map<Class<?>, List<ClassEventListener>> classListeners = Collections.synchronizedMap(new WeakHashMap<>());
  private final Map<Class<?>, List<ClassEventListener>> hierarchyListeners = Collections.synchronizedMap(new WeakHashMap<>());
  private final List<Watched> watched = new CopyOnWriteArrayList<>();

  public boolean isReloadableClass(Class<?> clazz) {
    return classDirectory(clazz.getProtectionDomain()) != null;
  }

  public void addClassReloadListener(ClassEventListener listener) {
    globalListeners.add(listener);
  }

  public void addClassReloadListener(Class<?> clazz, ClassEventListener listener) {
    classListeners.computeIfAbsent(clazz, k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /** The listener hears of clazz and of every class that extends or implements it. */
  public void addHierarchyReloadListener(Class<?> clazz, ClassEventListener listener) {
    hierarchyListeners.computeIfAbsent(clazz, k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  public void removeClassReloadListener(ClassEventListener listener) {
    globalListeners.remove(listener);
    for (Map<Class<?>, List<ClassEventListener>> map : List.of(classListeners, hierarchyListeners)) {
      synchronized (map) {
        map.values().forEach(list -> list.remove(listener));
      }
    }
  }

  void watch(ClassLoader loader, String className, ProtectionDomain pd) {
    File dir = classDirectory(pd);
    if (dir != null && loader != null) {
      File file = new File(dir, className.replace('.', '/') + ".class");
      if (file.isFile()) {
        watched.add(new Watched(loader, className, file));
      }
    }
  }

  /** Redefines every watched class whose file changed since the last look, then tells of each. */
  void checkForChanges() {
    List<Class<?>> reloaded = new ArrayList<>();
    for (Watched w : watched) {
      long modified = w.file.lastModified();
      if (modified == w.modified || modified == 0) {
        continue;
      }
      w.modified = modified;
      ClassLoader loader = w.loader.get();
      if (loader == null) {
        watched.remove(w);
        continue;
      }
      try {
        Class<?> clazz = Class.forName(w.className, false, loader);
        // The class is redefined through the JVM's Instrumentation.redefineClasses, which rejects
        // changes that add or remove fields or methods or alter the class hierarchy. Such an edit
        // fails and is only logged here, and its listeners are not called, whereas the host agent
        // reloads structural changes too.
        HostAgent.instrumentation.redefineClasses(new ClassDefinition(clazz, Files.readAllBytes(w.file.toPath())));
        log.info("Reloaded class {}", w.className);
        reloaded.add(clazz);
      } catch (Throwable e) {
        log.errorEcho("Reloading " + w.className + " failed", e);
      }
    }
    reloaded.forEach(this::fireClassEvent);
  }

  private void fireClassEvent(Class<?> clazz) {
    List<ClassEventListener> listeners = new ArrayList<>(globalListeners);
    listeners.addAll(classListeners.getOrDefault(clazz, List.of()));
    synchronized (hierarchyListeners) {
      hierarchyListeners.forEach((type, list) -> {
        if (type.isAssignableFrom(clazz)) {
          listeners.addAll(list);
        }
      });
    }
    listeners.sort(Comparator.comparingInt(ClassEventListener::priority).reversed());
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(clazz.getClassLoader());
    try {
      for (ClassEventListener listener : listeners) {
        try {
          listener.onClassEvent(EVENT_RELOADED, clazz);
        } catch (Throwable e) {
          log.errorEcho("Class event listener " + listener + " failed", e);
        }
      }
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  private static File classDirectory(ProtectionDomain pd) {
    CodeSource cs = pd == null ? null : pd.getCodeSource();
    URL url = cs == null ? null : cs.getLocation();
    if (url == null || !"file".equals(url.getProtocol()) || !url.getPath().endsWith("/")) {
      return null;
    }
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      return null;
    }
  }

  private static class Watched {
    final WeakReference<ClassLoader> loader;
    final String className;
    final File file;
    long modified;

    Watched(ClassLoader loader, String className, File file) {
      this.loader = new WeakReference<>(loader);
      this.className = className;
      this.file = file;
      this.modified = file.lastModified();
    }
  }
}
